// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Users, their digest hashes, realms and roles.
 */
public interface UserManageDao {

    /**
     * Inserts or updates the hash of the user in the realm.
     */
    void saveDigestHash(SecUsersDigestHash hash);

    /**
     * The SIP server port of a SIP client's user, or null for other users.
     */
    Integer getPortForUser(Integer userId);

    /**
     * The realms of a SIP server port, as a mutable list.
     */
    List<SecDigestRealms> getDigestRealmsForPort(Integer portId);

    List<SecUsersDigestHash> getDigestHashForUser(Integer userId);

    /**
     * The realm with this id, or null.
     */
    SecDigestRealms getRealm(Integer realmId);

    /**
     * The stored hash of the user in the realm, or a new unsaved one; never null.
     */
    SecUsersDigestHash getDigestHashRecord(Integer userId, Integer realmId);

    /**
     * Users of one owner type, optionally only those with this login and this role.
     */
    Page<SecUsers> getUsers(Pageable pageable, String login, Integer roleId, int ownerType);

    /**
     * Writes the user's row; a user without id is inserted and gets its id.
     */
    void updateUser(SecUsers user);

    /**
     * Writes the user's row and makes the named roles its only roles.
     */
    void updateUser(SecUsers user, Set<String> roleNames);
}
