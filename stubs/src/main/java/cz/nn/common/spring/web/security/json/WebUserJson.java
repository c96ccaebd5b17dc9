// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A web user (a sec_users row) as sent to and from clients; the password is only read.
 */
@Getter
@Setter
@NoArgsConstructor
public class WebUserJson {
    private Integer id;
    private String login;
    private String name;
    private String email;
    private String language;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private List<RoleJson> roles;
}
