/*
 * Declares loading, upserting and deleting telephony users by integer id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctUsers;

/**
 * Telephony users (cct_users).
 */
public interface CctUserDao {
    /**
     * Throws NoRecordException when there is no such user.
     */
    CctUsers loadById(Integer id);
    /**
     * Inserts a new user (its generated id is set) or updates an existing one.
     */
    void saveCctUser(CctUsers cctUser);
    /**
     * Deletes one row by id, so a missing id fails rather than being ignored.
     */
    void delete(Integer id);
}
