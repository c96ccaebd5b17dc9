// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.json;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request body that sets up an existing web user: its password and language.
 */
@Getter
@Setter
@NoArgsConstructor
public class InitUserJson {
    private String password;
    private String language;
}
