/*
 * Manages user accounts for an administration service: paging, reading, creating, updating and
 * deleting users, the current user's language setting, password setting and forced logout.
 * Entities are read and written through the users DAO and converted to and from JSON by the
 * function fields near the end, which call one another. Whenever a password is set, prepareHashes
 * builds one digest hash record per applicable realm and each is saved, so digest authentication
 * follows the new password. Writing methods run in repeatable-read transactions and are retried on
 * SaveException with attempt count and delay taken from configuration.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SecUserGlobalJson;
import com.dortedex.aam.admin.api.json.SecUserJson;
import com.dortedex.aam.admin.api.json.UserCustomization;
import com.dortedex.aam.admin.apiweb.v1.controller.webuser.PurePasswordJson;
import com.dortedex.aam.admin.config.SecurityServiceConfigImpl;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.error.ServerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.util.JdbcTokenStoreFork;
import com.dortedex.aam.admin.util.SimpleOAuthTokenCache;
import com.dortedex.aam.admin.util.UserUtil;

import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.dao.SecDigestRealmsDao;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.common.spring.web.security.service.WebUserService;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This read-only transaction covers every method without its own annotation, which here means the
 * getters; each writing method overrides it with a REPEATABLE_READ transaction.
 */
@Transactional(readOnly = true)
@Service
public class SecUserServiceImpl implements SecUserService {

    /**
     * One encoder is shared by all calls; BCrypt salts each encode call, so the same password
     * gives a different stored hash every time.
     */
    private final static BCryptPasswordEncoder BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder();

    private final SecUsersDao secUsersDao;

    private final WebUserService webUserService;

    private final SimpleOAuthTokenCache tokenCache;
    private final JdbcTokenStoreFork jdbcTokenStoreFork;

    private final UserManageDao userManageDao;
    private final SecDigestRealmsDao secDigestRealmsDao;

    /**
     * Constructor injection; the qualifier selects the bean named webUserServiceImpl when several
     * WebUserService beans exist.
     */
    public SecUserServiceImpl(SecUsersDao secUsersDao,
                              @Qualifier("webUserServiceImpl") WebUserService webUserService,
                              SimpleOAuthTokenCache tokenCache, JdbcTokenStoreFork jdbcTokenStoreFork,
                              UserManageDao userManageDao, SecDigestRealmsDao secDigestRealmsDao) {
        this.secUsersDao = secUsersDao;
        this.webUserService = webUserService;
        this.tokenCache = tokenCache;
        this.jdbcTokenStoreFork = jdbcTokenStoreFork;
        this.userManageDao = userManageDao;
        this.secDigestRealmsDao = secDigestRealmsDao;
    }

    @Override
    public Page<SecUserJson> getSecUsers(Pageable pageable, String query) {
        // The query string is passed straight to the DAO as a filter; page.map converts each
        // entity and keeps the paging metadata.
        Page<SecUsers> page = secUsersDao.getSecUsers(pageable, query);
        return page.map(persToJson);
    }

    @Override
    public SecUserJson getSecUser(Integer userId) {
        SecUsers secUsers = secUsersDao.getSeparateSecUser(userId);
        return persToJson.apply(secUsers);
    }

    /**
     * On SaveException the transaction rolls back and the whole method is invoked again after the
     * configured delay, up to the configured number of attempts; the bean named retryLogger is
     * notified of the attempts.
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void deleteSecUser(Integer userId) {
        secUsersDao.deleteSeparateSecUser(userId);
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void updateSecUser(Integer userId, SecUserJson secUserJson) {
        // jsonToPersBic copies the id from the request body into the entity, so the id from the
        // path is set again afterwards to keep the save on userId, whatever id the body carried.
        SecUsers secUser = secUsersDao.getSeparateSecUser(userId);
        jsonToPersBic.accept(secUserJson, secUser);
        secUser.setId(userId);
        secUsersDao.saveSecUser(secUser);

        // save password
        if (secUserJson.getPassword() != null && !secUserJson.getPassword().isEmpty()) {
            List<SecUsersDigestHash> userHashes = prepareHashes(secUserJson.getPassword(), secUser);
            if (userHashes != null && !userHashes.isEmpty())
                userHashes.forEach(userManageDao::saveDigestHash);
        }
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public SecUserJson createSeparateSecUser(SecUserJson secUserJson) {
        // The entity is saved before hashing because prepareHashes looks up the port and existing
        // hashes by secUser.getId(), so the hashes use whatever id the entity holds after
        // saveSecUser.
        SecUsers secUsers = jsonToPers.apply(secUserJson);
        secUsersDao.saveSecUser(secUsers);

        // save password
        if (secUserJson.getPassword() != null && !secUserJson.getPassword().isEmpty()) {
            List<SecUsersDigestHash> userHashes = prepareHashes(secUserJson.getPassword(), secUsers);
            if (userHashes != null && !userHashes.isEmpty())
                userHashes.forEach(userManageDao::saveDigestHash);
        }

        // The response is built from the saved entity and carries only id, login and name, never
        // the password.
        SecUserJson secUsersJsonResp = persToJson.apply(secUsers);
        return secUsersJsonResp;
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void updateGlobalSecUser(SecUserGlobalJson secUserJson) {
        // The password is required here, so the request is rejected before any database work.
        Validate.notEmpty(secUserJson.getPassword(), "password");

        // get the record
        SecUsers secUser = secUsersDao.getSpeakerSecUser();
        // update it
        secUsersDao.updateSpeakerSecUser(secUser);

        // save password
        if (secUserJson.getPassword() != null && !secUserJson.getPassword().isEmpty()) {
            List<SecUsersDigestHash> userHashes = prepareHashes(secUserJson.getPassword(), secUser);
            if (userHashes != null && !userHashes.isEmpty())
                userHashes.forEach(userManageDao::saveDigestHash);
        }
    }

    /**
     * Builds, without saving, one hash record per realm. Realms come from the user's port, then
     * from the realms of the user's existing hashes, with a named fallback realm when both give
     * nothing. Example: a port linked to realms A and B plus one old hash in realm C gives three
     * records, for A, B and C; a user with no port and no hashes gets a single record in the
     * fallback realm.
     */
    private List<SecUsersDigestHash> prepareHashes(String password, SecUsers secUser) {
        List<SecUsersDigestHash> hashes = new ArrayList<>();
        List<SecDigestRealms> realms = new ArrayList<>();

        // get realm for user
        // 1) find his port
        Integer portId = userManageDao.getPortForUser(secUser.getId());
        // With no port the list stays empty, and only old hashes or the fallback can supply
        // realms.
        if (portId != null)
            // 2) find realms which valid for this port
            realms = userManageDao.getDigestRealmsForPort(portId);

        // try to get old hashes and fill realms from them
        List<SecUsersDigestHash> oldDigests = userManageDao.getDigestHashForUser(secUser.getId());
        if (oldDigests != null) {
            for (SecUsersDigestHash oldHash : oldDigests) {
                // Each existing hash's realm id is resolved to its realm, so hashes in realms no
                // longer linked to the port are also refreshed with the new password.
                SecDigestRealms oldRealm = userManageDao.getRealm(oldHash.getRealmid());
                realms.add(oldRealm);
            }
        }

        // if there is nothing use NnLibRealm
        if (realms == null || realms.isEmpty()) {
            realms = List.of(secDigestRealmsDao.getByName("NnLibRealm"));
        }

        // prepare
        for (SecDigestRealms realm : realms) {
            // load object or create one
            SecUsersDigestHash hash = userManageDao.getDigestHashRecord(secUser.getId(), realm.getId());
            // count hash
            hash.setHash(EncryptUtils.getDigestHash(secUser.getLogin(), realm.getRealm(), password));
            hashes.add(hash);
        }
        return hashes;
    }

    private String encrypt(String password) {
        // Delegates to EncryptUtils.encodePassword and returns its result as is.
        String encrypted = EncryptUtils.encodePassword(password);
        return encrypted;
    }

    /**
     * The entity-to-JSON direction copies only id, login and name; no password or hash ever
     * reaches the JSON.
     */
    Function<SecUsers, SecUserJson> persToJson = new Function<>() {
        @Override
        public SecUserJson apply(SecUsers secUser) {
            SecUserJson secUserJson = new SecUserJson();

            persToJsonBic.accept(secUser, secUserJson);

            secUserJson.setId(secUser.getId());
            secUserJson.setLogin(secUser.getLogin());
            secUserJson.setName(secUser.getName());
            return secUserJson;
        }
    };


    /**
     * The JSON-to-entity direction overwrites login, name and id and sets the owner id to 0 on
     * every call, so callers that need a specific id must set it after this runs.
     */
    BiConsumer<SecUserJson, SecUsers> jsonToPersBic = new BiConsumer<>() {
        @Override
        public void accept(SecUserJson secUserJson, SecUsers secUser) {
            secUser.setLogin(secUserJson.getLogin());
            secUser.setName(secUserJson.getName());
            secUser.setId(secUserJson.getId());
            secUser.setOwnerId(0);
        }
    };

    BiConsumer<SecUsers, SecUserJson> persToJsonBic = new BiConsumer<>() {
        @Override
        public void accept(SecUsers secUser, SecUserJson secUserJson) {
            secUserJson.setId(secUser.getId());
            secUserJson.setLogin(secUser.getLogin());
            secUserJson.setName(secUser.getName());
        }
    };

    /**
     * Builds a fresh entity whose fields come only from jsonToPersBic; language and password
     * hashes keep the entity's defaults. Fields that refer to other fields later in the class are
     * read only when applied, so declaration order does not matter.
     */
    Function<SecUserJson, SecUsers> jsonToPers = new Function<>() {
        @Override
        public SecUsers apply(SecUserJson secUserJson) {
            SecUsers secUser = new SecUsers();
            jsonToPersBic.accept(secUserJson, secUser);
            return secUser;
        }
    };

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void updateSecUser(UserCustomization userCustomization) {
        // Acts on the logged-in user, found by username; only the language is changed.
        String username = getCurrentUsername();
        SecUsers secUser = secUsersDao.getSecUserByUsername(username);
        secUser.setLanguage(userCustomization.getLanguage());
        secUsersDao.saveSecUser(secUser);
    }

    @Override
    public UserCustomization getSecUserCustomization() {
        String username = getCurrentUsername();
        SecUsers secUser = secUsersDao.getSecUserByUsername(username);
        UserCustomization userCustomization = new UserCustomization();
        userCustomization.setLanguage(secUser.getLanguage());
        return userCustomization;
    }

    @Override
    public String getCurrentUsername() {
        return UserUtil.getCurrentUsername();
    }

    @Override
    public Integer getCurrentSiteUserId() {
        String currentUsername = UserUtil.getCurrentUsername();
        // With no authenticated user the method returns null; otherwise the user is looked up
        // through the API user query and its id returned.
        if (currentUsername != null) {
            SecUsers currentSecUser = secUsersDao.getApiSecUserByUsername(currentUsername);
            return currentSecUser.getId();
        }
        return null;
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void setPasswordForUsername(String username, PurePasswordJson purePasswordJson) {
        SecUsers secUser = secUsersDao.getSecUserByUsername(username);
        // The BCrypt hash and the realm digest hashes below are both derived from the same plain
        // password, keeping both login methods consistent; unlike the other setters, there is no
        // empty-password check here.
        secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(purePasswordJson.getPassword()));
        secUser.setLanguage(purePasswordJson.getLanguage());
        secUsersDao.saveSecUser(secUser);

        List<SecUsersDigestHash> userHashes = prepareHashes(purePasswordJson.getPassword(), secUser);
        if (userHashes != null && !userHashes.isEmpty())
            userHashes.forEach(userManageDao::saveDigestHash);
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void logoutUser(String username) {
        // Persisted tokens are removed first, then the in-memory cache entry, so a cached token
        // cannot outlive its stored record.
        jdbcTokenStoreFork.removeUsersToken(username);
        tokenCache.removeUser(username);
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void passwordChange(int userId, PasswordChangeJson passwordChangeJson) {
        // The caller's username is passed along as the acting user, while the target user, found
        // by id, is logged out by login before the password change is applied.
        String username = getCurrentUsername();
        SecUsers secUser = secUsersDao.getSecUser(userId);
        logoutUser(secUser.getLogin());
        webUserService.passwordChange(userId, passwordChangeJson, username);
    }

    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void setAdminPassword(PurePasswordJson secUserGlobalJson) {
        // One-time initialisation: once the admin password has been set, any further call fails
        // with ADMIN_ALREADY_INIT and status 500.
        boolean hasSetPassword = webUserService.hasSetPassword(SecurityServiceConfigImpl.ADMIN_USER_NAME);
        if (hasSetPassword) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.ADMIN_ALREADY_INIT, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        // This is a call within the same bean, so Spring's proxy does not add a separate
        // transaction or retry for it; it runs inside this method's transaction, and the admin is
        // then logged out to drop any tokens issued before.
        setPasswordForUsername(SecurityServiceConfigImpl.ADMIN_USER_NAME, secUserGlobalJson);
        logoutUser(SecurityServiceConfigImpl.ADMIN_USER_NAME);
    }
}
