// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.json;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A role as sent to clients.
 */
@Getter
@Setter
@NoArgsConstructor
public class RoleJson {
    private Integer id;
    private String name;
    private Boolean isDefault;
}
