// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.json;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request body of a password change.
 */
@Getter
@Setter
@NoArgsConstructor
public class PasswordChangeJson {
    private String originPassword;
    private String newPassword;
}
