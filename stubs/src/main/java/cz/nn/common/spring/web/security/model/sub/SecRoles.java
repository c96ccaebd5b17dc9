// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.model.sub;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A row of sec_roles.
 */
@Getter
@Setter
@ToString
public class SecRoles {
    private Integer id;
    private String name;
    private Boolean isdefault;
}
