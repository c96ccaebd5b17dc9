package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SecDigestRealms;

/**
 * Digest realms (sec_digest_realms) owned by SIP server ports.
 */
public interface SecDigestRealmDao {
    /**
     * Inserts a new realm (its generated id is set) or updates an existing one.
     */
    void saveRealm(SecDigestRealms realm);
    /**
     * The digest hashes of the realm go with it. Deleting a missing realm, or a null id, is no
     * error.
     */
    void delete(Integer id);
}
