/*
 * Declares looking up a signed-in user by name and saving users.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUser;

import java.util.Optional;

/**
 * Users who signed in (aam_user).
 */
public interface AamUserDao {
    Optional<AamUser> findByName(String name);
    /**
     * Inserts a new user (its generated id is set) or updates an existing one.
     */
    void save(AamUser aamUser);
}
