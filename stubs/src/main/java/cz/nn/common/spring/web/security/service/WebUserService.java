// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.service;

import cz.nn.common.spring.web.security.json.InitUserJson;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.json.WebUserJson;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Users of one sign-in path; the application provides the implementations.
 */
public interface WebUserService extends UserDetailsService {

    WebUserJson getCurrentUser();

    Page<WebUserJson> getUsers(Pageable pageable, String query, Integer roleId);

    WebUserJson createUser(WebUserJson webUserJson);

    WebUserJson getUser(int userId);

    void deleteUser(int userId);

    void updateUser(int userId, WebUserJson webUserJson);

    void assignRoleToUser(int userId, String roleId);

    void unassignRoleFromUser(int userId, String roleId);

    /**
     * True when the user with this login has a password.
     */
    boolean hasSetPassword(String username);

    void initUser(int userId, InitUserJson initUserJson);

    void passwordChange(int userId, PasswordChangeJson passwordChangeJson, String currentUsername);
}
