/*
 * Spring user lookup for digest-authenticated requests. loadUserByUsername finds the API account
 * and looks up the realm named by DigestTokenIntrospector.ENTRY_POINT_REALM. It then fetches that
 * user's stored hash for the realm and returns it as the password, together with the permission
 * authorities, so the digest check can compare against it. The four injected DAOs are only read
 * here.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.WebUserDao;
import com.dortedex.aam.admin.util.DigestTokenIntrospector;

import cz.nn.common.spring.web.security.dao.SecDigestRealmsDao;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.json.InitUserJson;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.json.WebUserJson;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.service.WebUserService;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Users of the HTTP digest path (/api, /vapix, STOMP digest): accounts holding the role "Mute API".
 * The password is the user's digest hash (HA1) in realm NnLibRealm, the authorities are the
 * permissions of the user's roles without prefix (AAM_MUTE_API). Only sign-in is provided.
 */
@Service
public class ApiUserServiceImpl implements WebUserService {

    private final SecUsersDao secUsersDao;
    private final WebUserDao webUserDao;
    private final UserManageDao userManageDao;
    private final SecDigestRealmsDao secDigestRealmsDao;

    public ApiUserServiceImpl(SecUsersDao secUsersDao, WebUserDao webUserDao, UserManageDao userManageDao,
                              SecDigestRealmsDao secDigestRealmsDao) {
        this.secUsersDao = secUsersDao;
        this.webUserDao = webUserDao;
        this.userManageDao = userManageDao;
        this.secDigestRealmsDao = secDigestRealmsDao;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        SecUsers secUser;
        try {
            // This is a separate DAO query from the password path's getSecUserByUsername; a login
            // it does not know is reported as not found.
            secUser = secUsersDao.getApiSecUserByUsername(username);
        } catch (NoRecordException e) {
            throw new UsernameNotFoundException("API user " + username + " not found");
        }
        // The realm is looked up by name on every call. When no such realm row exists, the hash
        // stays null and the user is rejected just below.
        SecDigestRealms realm = secDigestRealmsDao.getByName(DigestTokenIntrospector.ENTRY_POINT_REALM);
        // The stored hash is keyed by both user and realm, so the same login has a different value
        // in another realm; only the entry point realm's value is used.
        String hash = realm == null ? null : userManageDao.getDigestHashRecord(secUser.getId(), realm.getId()).getHash();
        // Without a hash there is nothing for the digest comparison, so the user is treated as
        // unknown rather than as disabled, unlike the password path.
        if (hash == null) {
            throw new UsernameNotFoundException("API user " + username + " has no digest hash");
        }
        // Authorities keep the bare permission name, so access checks must use hasAuthority with
        // that name; hasRole would look for a ROLE_ prefix and miss.
        List<GrantedAuthority> authorities = webUserDao.getPermissionsOfUser(secUser.getId()).stream()
                .<GrantedAuthority>map(permission -> new SimpleGrantedAuthority(permission.name()))
                .toList();
        // This constructor marks the account enabled and unlocked; a refusal comes only from the
        // exceptions above or from a failed digest comparison.
        return new User(secUser.getLogin(), hash, authorities);
    }

    /**
     * Every WebUserService management operation below throws the same
     * UnsupportedOperationException. This bean can therefore serve as a WebUserService for sign-in
     * without offering listing, editing, role changes or password changes.
     */
    @Override
    public WebUserJson getCurrentUser() {
        throw unsupported();
    }

    @Override
    public Page<WebUserJson> getUsers(Pageable pageable, String query, Integer roleId) {
        throw unsupported();
    }

    @Override
    public WebUserJson createUser(WebUserJson webUserJson) {
        throw unsupported();
    }

    @Override
    public WebUserJson getUser(int userId) {
        throw unsupported();
    }

    @Override
    public void deleteUser(int userId) {
        throw unsupported();
    }

    @Override
    public void updateUser(int userId, WebUserJson webUserJson) {
        throw unsupported();
    }

    @Override
    public void assignRoleToUser(int userId, String roleId) {
        throw unsupported();
    }

    @Override
    public void unassignRoleFromUser(int userId, String roleId) {
        throw unsupported();
    }

    @Override
    public boolean hasSetPassword(String username) {
        throw unsupported();
    }

    @Override
    public void initUser(int userId, InitUserJson initUserJson) {
        throw unsupported();
    }

    @Override
    public void passwordChange(int userId, PasswordChangeJson passwordChangeJson, String currentUsername) {
        throw unsupported();
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw itself and
     * methods with a return type need no dummy return value.
     */
    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("The API user is managed through the site API settings");
    }
}
