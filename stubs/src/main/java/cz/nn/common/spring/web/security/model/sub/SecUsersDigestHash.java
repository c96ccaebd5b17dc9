// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.model.sub;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A row of sec_users_digest_hash: the HA1 of one user in one realm (key userid + realmid).
 */
@Getter
@Setter
@ToString(exclude = "hash")
public class SecUsersDigestHash {
    private Integer userid;
    private Integer realmid;
    private String hash;
}
