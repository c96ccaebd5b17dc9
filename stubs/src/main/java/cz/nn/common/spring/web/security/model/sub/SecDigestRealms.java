// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.model.sub;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A row of sec_digest_realms: an HTTP digest realm.
 */
@Getter
@Setter
@ToString
public class SecDigestRealms {
    private Integer id;
    private String realm;
}
