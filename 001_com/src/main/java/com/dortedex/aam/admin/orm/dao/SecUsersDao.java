/*
 * Declares queries and writes for accounts. Separate users, site-owned accounts, API-role holders
 * and SIP clients' accounts are told apart by owner type and role. Lookups by login are scoped to
 * one of these groups, because the same login may occur in several of them.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.SecUsers;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Accounts (sec_users). The site owns the admin (role Administrator), the site API user (role
 * "Mute API") and the global speaker account (no role); separate users have no owner; SIP clients'
 * accounts are owned by their SIP stack user.
 */
public interface SecUsersDao {
    /**
     * Separate users whose login starts with the query (all when it is null or empty).
     */
    Page<SecUsers> getSecUsers(Pageable pageable, String query);
    /**
     * Throws NoRecordException when there is no such user.
     */
    SecUsers getSecUser(Integer id);
    /**
     * The user's digest hashes and role assignments go with it.
     */
    void deleteSecUser(Integer id);
    /**
     * Like getSecUser and deleteSecUser, but only for a separate user; NoRecordException for any
     * other account.
     */
    SecUsers getSeparateSecUser(Integer id);
    /**
     * Checks that the account is a separate user before deleting it, so nothing is removed for any
     * other account.
     */
    void deleteSeparateSecUser(Integer id);
    /**
     * Inserts a new user (its generated id is set) or updates an existing one.
     */
    void saveSecUser(SecUsers secUser);
    /**
     * The site-owned account without a role; 500 AxisErrorException when there is none or more
     * than one.
     */
    SecUsers getSpeakerSecUser();
    /**
     * Writes the given account through the same save as saveSecUser.
     */
    void updateSpeakerSecUser(SecUsers secUser);
    /**
     * The site's account with this login (a separate account may have the same login);
     * NoRecordException when missing.
     */
    SecUsers getSecUserByUsername(String username);
    /**
     * The account with this login holding the role "Mute API"; NoRecordException when missing.
     */
    SecUsers getApiSecUserByUsername(String username);
    /**
     * The site's account holding the role "Mute API", or null; 500 AxisErrorException when there
     * are several.
     */
    SecUsers getSiteApiSecUser(AamSite aamSite);
    /**
     * Whether an account other than a SIP client's has this login.
     */
    boolean checkLoginExists(String login);
    /**
     * Whether a SIP client's account other than excludedUserId (may be null) has this login.
     */
    boolean checkSipLoginExists(String login, Integer excludedUserId);
    /**
     * Returns the accounts with the given owner type code, in id order; separate users, whose
     * owner type is null, never match.
     */
    List<SecUsers> getSecUsersByOwnerType(int ownerType);
}
