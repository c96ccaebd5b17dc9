/*
 * Manages web users stored as SecUsers records: webUserDao loads web users and their roles and
 * links the roles, and secUsersDao saves and deletes the user rows. Every JSON answer goes through
 * toJson, which reads the roles again. Passwords are stored only as bcrypt hashes. After a write,
 * sign-in state is cut in one of two ways: logout clears both the stored tokens and the token
 * cache, while a role change clears only the cache.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.WebUserDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementServiceImpl;
import com.dortedex.aam.admin.util.JdbcTokenStoreFork;
import com.dortedex.aam.admin.util.SimpleOAuthTokenCache;
import com.dortedex.aam.admin.util.UserUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.json.InitUserJson;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.json.WebUserJson;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.common.spring.web.security.service.WebUserService;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users of the web interface: site accounts with at least one role other than "Mute API" (that
 * role belongs to the site API account). Sign-in is the same as {@link AamUserServiceImpl}. A
 * change of login or password, or a deletion, ends the user's sessions; a change of roles drops
 * the user's cached tokens, so that the next request reads the new permissions.
 */
@Service
public class WebUserServiceImpl implements WebUserService {

    /**
     * Compared by exact name in getWebRole; createUser and assignRoleToUser refuse it, and
     * unassignRoleFromUser does not check it.
     */
    private static final String API_ROLE = "Mute API";

    /**
     * One shared encoder; each encode uses a fresh salt, so the same password gives different
     * hashes and checks must go through matches.
     */
    private static final BCryptPasswordEncoder BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder();

    /**
     * Used only to delegate loadUserByUsername.
     */
    private final AamUserServiceImpl aamUserService;
    private final SecUsersDao secUsersDao;
    private final WebUserDao webUserDao;
    private final AamSiteDao aamSiteDao;
    /**
     * Holds the issued tokens; logout clears them per login.
     */
    private final JdbcTokenStoreFork jdbcTokenStoreFork;
    private final SimpleOAuthTokenCache tokenCache;

    public WebUserServiceImpl(AamUserServiceImpl aamUserService, SecUsersDao secUsersDao, WebUserDao webUserDao,
                              AamSiteDao aamSiteDao, JdbcTokenStoreFork jdbcTokenStoreFork, SimpleOAuthTokenCache tokenCache) {
        this.aamUserService = aamUserService;
        this.secUsersDao = secUsersDao;
        this.webUserDao = webUserDao;
        this.aamSiteDao = aamSiteDao;
        this.jdbcTokenStoreFork = jdbcTokenStoreFork;
        this.tokenCache = tokenCache;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        return aamUserService.loadUserByUsername(username);
    }

    @Override
    public WebUserJson getCurrentUser() {
        // getSecUserByUsername reports an unknown name with NoRecordException (hasSetPassword
        // relies on that), so this fails when the signed-in name has no record.
        return toJson(secUsersDao.getSecUserByUsername(UserUtil.getCurrentUsername()));
    }

    @Override
    public Page<WebUserJson> getUsers(Pageable pageable, String query, Integer roleId) {
        // Each user on the page costs one more roles query inside toJson.
        return webUserDao.getWebUsers(pageable, query, roleId).map(this::toJson);
    }

    /**
     * The roles are taken by id; without roles the user gets the default roles.
     */
    @Transactional
    @Override
    public WebUserJson createUser(WebUserJson webUserJson) {
        Validate.notEmpty(webUserJson.getLogin(), "login");
        // Checked before any write, so a taken login is a 409 and nothing is saved.
        checkLoginFree(webUserJson.getLogin());
        List<SecRoles> roles = new ArrayList<>();
        // Example: roles [{id: 2}] gives role 2, and roles null or [] gives the default roles;
        // [{id: null}] is rejected, and so is the API role.
        if (webUserJson.getRoles() != null) {
            for (RoleJson roleJson : webUserJson.getRoles()) {
                Validate.notNull(roleJson.getId(), "roles.id");
                roles.add(getWebRole(roleJson.getId()));
            }
        }
        if (roles.isEmpty()) {
            roles.addAll(webUserDao.getDefaultRoles());
        }
        // Fails only when the default role set is empty as well.
        Validate.notEmptyList(roles, "roles");

        SecUsers secUser = new SecUsers();
        secUser.setLogin(webUserJson.getLogin());
        secUser.setName(webUserJson.getName());
        secUser.setEmail(webUserJson.getEmail());
        secUser.setLanguage(webUserJson.getLanguage());
        // Every web user is owned by the private leader site.
        secUser.setOwnerTypeEnum(SecEUserOwnerType.SITE);
        secUser.setOwnerId(aamSiteDao.getPrivateLeaderSite().getId());
        // With no password the hash stays null, so hasSetPassword answers false and initUser can
        // set it later.
        if (webUserJson.getPassword() != null && !webUserJson.getPassword().isEmpty()) {
            secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(webUserJson.getPassword()));
        }
        // Saved before the roles are linked, because the links need the id that the save gives
        // secUser.
        secUsersDao.saveSecUser(secUser);
        roles.forEach(role -> webUserDao.assignRole(secUser.getId(), role.getId()));
        return toJson(secUser);
    }

    @Override
    public WebUserJson getUser(int userId) {
        return toJson(webUserDao.getWebUser(userId));
    }

    @Transactional
    @Override
    public void deleteUser(int userId) {
        // Loaded before the delete, both to reject ids that are not web users and to keep the
        // login for logout once the row is gone.
        SecUsers secUser = webUserDao.getWebUser(userId);
        secUsersDao.deleteSecUser(userId);
        logout(secUser.getLogin());
    }

    /**
     * Fields left out (null) keep their values; a non-empty password replaces the password. Roles
     * are changed through their own calls.
     */
    @Transactional
    @Override
    public void updateUser(int userId, WebUserJson webUserJson) {
        SecUsers secUser = webUserDao.getWebUser(userId);
        String oldLogin = secUser.getLogin();
        boolean credentialsChanged = false;
        // Sending the unchanged login again skips checkLoginFree, which would otherwise find the
        // user's own record and fail with 409. An empty login differs from the old one and is
        // rejected by notEmpty.
        if (webUserJson.getLogin() != null && !webUserJson.getLogin().equals(oldLogin)) {
            Validate.notEmpty(webUserJson.getLogin(), "login");
            checkLoginFree(webUserJson.getLogin());
            secUser.setLogin(webUserJson.getLogin());
            credentialsChanged = true;
        }
        if (webUserJson.getName() != null) {
            secUser.setName(webUserJson.getName());
        }
        if (webUserJson.getEmail() != null) {
            secUser.setEmail(webUserJson.getEmail());
        }
        if (webUserJson.getLanguage() != null) {
            secUser.setLanguage(webUserJson.getLanguage());
        }
        // An empty password is ignored, just like a null one.
        if (webUserJson.getPassword() != null && !webUserJson.getPassword().isEmpty()) {
            secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(webUserJson.getPassword()));
            credentialsChanged = true;
        }
        // Saved even when nothing changed.
        secUsersDao.saveSecUser(secUser);
        if (credentialsChanged) {
            // The old login is used because the tokens were issued under it.
            logout(oldLogin);
        }
    }

    @Transactional
    @Override
    public void assignRoleToUser(int userId, String roleId) {
        SecUsers secUser = webUserDao.getWebUser(userId);
        // A roleId that is not a number fails in Integer.valueOf with NumberFormatException.
        SecRoles role = getWebRole(Integer.valueOf(roleId));
        webUserDao.assignRole(secUser.getId(), role.getId());
        tokenCache.removeUser(secUser.getLogin());
    }

    /**
     * The last role of a user cannot be taken away: a site account without a role is the global
     * speaker account.
     */
    @Transactional
    @Override
    public void unassignRoleFromUser(int userId, String roleId) {
        SecUsers secUser = webUserDao.getWebUser(userId);
        // Uses getRole rather than getWebRole, so the API role can be taken away.
        SecRoles role = webUserDao.getRole(Integer.valueOf(roleId));
        // Example: with roles {2, 5}, removing 5 leaves {2} and goes ahead; with only {5},
        // removing 5 leaves nothing and is rejected. Removing a role the user does not hold keeps
        // all its roles in the list, so the check passes.
        List<SecRoles> otherRoles = webUserDao.getRolesOfUser(secUser.getId()).stream()
                .filter(userRole -> !Objects.equals(userRole.getId(), role.getId()))
                .toList();
        if (otherRoles.isEmpty()) {
            throw AxisErrorException.reportInvalidValue("roleId", "the last role of a user cannot be removed");
        }
        webUserDao.unassignRole(secUser.getId(), role.getId());
        tokenCache.removeUser(secUser.getLogin());
    }

    @Override
    public boolean hasSetPassword(String username) {
        try {
            // A user without a hash answers false, and so does an unknown name, instead of raising
            // an error.
            return secUsersDao.getSecUserByUsername(username).getBcrypthash() != null;
        } catch (NoRecordException e) {
            return false;
        }
    }

    /**
     * Sets the password (required) and the language of the user.
     */
    @Transactional
    @Override
    public void initUser(int userId, InitUserJson initUserJson) {
        // Checked before the user is loaded, so an empty password fails even for an unknown id.
        Validate.notEmpty(initUserJson.getPassword(), "password");
        SecUsers secUser = webUserDao.getWebUser(userId);
        secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(initUserJson.getPassword()));
        if (initUserJson.getLanguage() != null) {
            secUser.setLanguage(initUserJson.getLanguage());
        }
        secUsersDao.saveSecUser(secUser);
        // Existing sessions end once the password is set.
        logout(secUser.getLogin());
    }

    /**
     * The origin password is the password of the user making the change (the user itself, or an
     * administrator changing another user's password).
     */
    @Transactional
    @Override
    public void passwordChange(int userId, PasswordChangeJson passwordChangeJson, String currentUsername) {
        Validate.notEmpty(passwordChangeJson.getNewPassword(), "newPassword");
        // The hash compared is the caller's, looked up by currentUsername, not the target user's;
        // a caller with no hash cannot change any password.
        String currentHash = secUsersDao.getSecUserByUsername(currentUsername).getBcrypthash();
        if (currentHash == null || !BCRYPT_PASSWORD_ENCODER.matches(passwordChangeJson.getOriginPassword(), currentHash)) {
            throw AxisErrorException.reportInvalidValue("originPassword", "the password is wrong");
        }
        // The target is loaded only after the check passes.
        SecUsers secUser = webUserDao.getWebUser(userId);
        secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(passwordChangeJson.getNewPassword()));
        secUsersDao.saveSecUser(secUser);
        // The target user's sessions end; the caller's stay unless the caller is the same user.
        logout(secUser.getLogin());
    }

    private void checkLoginFree(String login) {
        // A taken login is reported as 409 with the username-taken code.
        if (secUsersDao.checkLoginExists(login)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    GlobalSettingsExceptionCodes.AXIS_AAM_USERNAME_TAKEN, HttpStatus.CONFLICT.value()));
        }
    }

    /**
     * A role a web user may hold: any but the site API account's.
     */
    private SecRoles getWebRole(Integer roleId) {
        SecRoles role = webUserDao.getRole(roleId);
        // Matched by exact, case-sensitive name.
        if (API_ROLE.equals(role.getName())) {
            throw AxisErrorException.reportInvalidValue("roleId", "the role belongs to the site API account");
        }
        return role;
    }

    /**
     * Both token holders are cleared, so no session of that login outlives the change.
     */
    private void logout(String login) {
        jdbcTokenStoreFork.removeUsersToken(login);
        tokenCache.removeUser(login);
    }

    /**
     * The password hash is never copied into the JSON; the roles come from a fresh query and are
     * converted with SEC_ROLE_TO_JSON.
     */
    private WebUserJson toJson(SecUsers secUser) {
        WebUserJson webUserJson = new WebUserJson();
        webUserJson.setId(secUser.getId());
        webUserJson.setLogin(secUser.getLogin());
        webUserJson.setName(secUser.getName());
        webUserJson.setEmail(secUser.getEmail());
        webUserJson.setLanguage(secUser.getLanguage());
        webUserJson.setRoles(webUserDao.getRolesOfUser(secUser.getId()).stream()
                .map(UserManagementServiceImpl.SEC_ROLE_TO_JSON)
                .toList());
        return webUserJson;
    }
}
