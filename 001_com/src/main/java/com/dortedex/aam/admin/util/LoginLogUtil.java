/*
 * Records a sign-in or sign-out in the login history. The access token is introspected for the
 * login name, the name is resolved to an aam_user row (created when missing), and one history row
 * with the event code is saved. A local account is looked up in sec_users first, and the operating
 * system account is asked for through UserManagementService only when that has no row. Every
 * runtime failure becomes a warning, so the sign-in and sign-out paths can call this without
 * handling errors.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamUserLoginHistory;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamUserLoginHistoryDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;
import cz.nn.nnmapper.exception.NoRecordException;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes sign-ins and sign-outs to the login history (aam_user_login_history), each for an
 * aam_user row: the user's local account, or else its operating system account (by SID).
 */
@Slf4j
public class LoginLogUtil {

    private LoginLogUtil() {
    }

    /**
     * Records the event for the user of the access token. A failure (e.g. an inactive token or an
     * unknown user) is logged and does not stop the sign-in or sign-out.
     */
    public static void log(NetspkEAamUserEvent event, String accessToken, CustomOpaqueTokenIntrospector introspector,
                           AamUserLoginHistoryDao aamUserLoginHistoryDao, SecUsersDao secUsersDao, AamUserDao aamUserDao,
                           SecRoleMapsDao secRoleMapsDao, UserManagementService userManagementService) {
        try {
            // Introspection throws for an inactive token, and the catch below turns that into a
            // warning.
            String username = introspector.introspect(accessToken).getName();
            AamUser aamUser = getAamUser(username, secUsersDao, aamUserDao, userManagementService);
            if (aamUser == null) {
                log.warn("{} of unknown user {} not recorded", event, username);
                return;
            }
            AamUserLoginHistory history = new AamUserLoginHistory();
            history.setUserid(aamUser.getId());
            history.setEvent(event.getCode());
            aamUserLoginHistoryDao.save(history);
        } catch (RuntimeException e) {
            log.warn("Unable to record {} of a user: {}", event, e.toString());
        }
    }

    /**
     * The aam_user of the login, created on its first sign-in; null when the login is neither a
     * local nor an operating system account.
     */
    private static AamUser getAamUser(String username, SecUsersDao secUsersDao, AamUserDao aamUserDao,
                                      UserManagementService userManagementService) {
        // At most one of these is set: secUserId for a local account, sid for an operating system
        // account.
        Integer secUserId = null;
        String sid = null;
        try {
            SecUsers secUser = secUsersDao.getSecUserByUsername(username);
            secUserId = secUser.getId();
        } catch (NoRecordException e) {
            UserJson osUser = userManagementService.getUser(username, false);
            if (osUser == null) {
                return null;
            }
            sid = osUser.getSid();
        }
        // An existing aam_user found by name is returned as stored, so its secuserid and sid are
        // not updated here.
        AamUser aamUser = aamUserDao.findByName(username).orElse(null);
        if (aamUser == null) {
            aamUser = new AamUser();
            aamUser.setName(username);
            aamUser.setSecuserid(secUserId);
            aamUser.setSid(sid);
            // The caller reads getId of the returned row to link the history entry to it.
            aamUserDao.save(aamUser);
        }
        return aamUser;
    }
}
