// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.model.sub;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A row of sec_users as the security library sees it.
 */
@Getter
@Setter
@ToString(exclude = "bcrypthash")
public class SecUsers {
    private Integer id;
    private String login;
    private String name;
    private String bcrypthash;
    private Integer defaultroleid;
    private String email;
    private String externalid;
    private String language;
    private Integer ownerType;
    private Integer ownerId;
    private boolean verified;
}
