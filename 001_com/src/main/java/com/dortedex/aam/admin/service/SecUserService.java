/*
 * Declares the operations on security users kept apart from web users: a paged search by query
 * text, read, create, update and delete by id, an update of the global user, the signed-in user's
 * customization, name and site user id, and the password and logout calls.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SecUserGlobalJson;
import com.dortedex.aam.admin.api.json.SecUserJson;
import com.dortedex.aam.admin.api.json.UserCustomization;
import com.dortedex.aam.admin.apiweb.v1.controller.webuser.PurePasswordJson;

import cz.nn.common.spring.web.security.json.PasswordChangeJson;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Separate security users, the current user's customization and password handling.
 */
public interface SecUserService {

    Page<SecUserJson> getSecUsers(Pageable pageable, String query);

    SecUserJson getSecUser(Integer userId);

    void deleteSecUser(Integer userId);

    void updateSecUser(Integer userId, SecUserJson secUserJson);

    SecUserJson createSeparateSecUser(SecUserJson secUserJson);

    void updateGlobalSecUser(SecUserGlobalJson secUserJson);

    /**
     * This overload carries no user id, unlike updateSecUser(Integer, SecUserJson); it pairs with
     * getSecUserCustomization.
     */
    void updateSecUser(UserCustomization userCustomization);

    UserCustomization getSecUserCustomization();

    String getCurrentUsername();

    Integer getCurrentSiteUserId();

    void setPasswordForUsername(String username, PurePasswordJson purePasswordJson);

    void logoutUser(String username);

    void passwordChange(int userId, PasswordChangeJson passwordChangeJson);

    void setAdminPassword(PurePasswordJson secUserGlobalJson);
}
