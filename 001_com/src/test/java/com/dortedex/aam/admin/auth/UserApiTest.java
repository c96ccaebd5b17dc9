/*
 * Exercises the account-management routes under /webapi/v1/webusers and /webapi/v1/secusers
 * through MockMvc, each test working on users it creates itself. Admin requests go through the
 * admin helpers, which add the admin bearer token and, when there is a body, the JSON content
 * type. Requests made as the user carry that user's own token from token(). Effects on sessions
 * are checked with accountStatus. Digest credentials are checked by reading the realm hash from
 * the database and comparing it with MD5 of login:NnLibRealm:password, and operatorRole inserts a
 * role directly with SQL so that role changes can be tested.
 */
package com.dortedex.aam.admin.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

/**
 * Accounts: web users and their roles, password change, the speakers'
 * separate and global accounts, the current user's customization.
 */
class UserApiTest extends AuthTestBase {

    private static final String SEC_USERS = "/webapi/v1/secusers";

    @Test
    void webUsersAreCreatedListedChangedInitializedAndDeleted() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        String userToken = token(login, "pw-" + login);
        // The login is unique, so the query filter must match exactly one item, and that item is
        // this user.
        admin(get(USERS).param("query", login)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.items[0].id").value(id)).andExpect(jsonPath("$.data.totalItems").value(1));

        // A partial body with only name and email is accepted, and the login stays as created.
        admin(put(USERS + "/" + id), "{\"name\":\"Renamed " + login + "\",\"email\":\"" + login + "@example.com\"}")
                .andExpect(status().isNoContent());
        // The read-back never includes a password field.
        admin(get(USERS + "/" + id)).andExpect(status().isOk()).andExpect(jsonPath("$.data.login").value(login))
                .andExpect(jsonPath("$.data.name").value("Renamed " + login))
                .andExpect(jsonPath("$.data.email").value(login + "@example.com"))
                .andExpect(jsonPath("$.data.password").doesNotExist());
        // Changing name and email does not end the user's session.
        assertThat(accountStatus(userToken)).isEqualTo(200);

        int role = operatorRole();
        // Assigning a role takes an empty JSON body; the role was just created, so the roleId
        // filter finds only this user.
        admin(put(USERS + "/" + id + "/roles/" + role), "{}").andExpect(status().isNoContent());
        admin(get(USERS).param("roleId", String.valueOf(role))).andExpect(jsonPath("$.data.items[0].id").value(id));
        admin(delete(USERS + "/" + id + "/roles/" + role)).andExpect(status().isNoContent());
        // Removing the added role leaves only Administrator.
        admin(get(USERS + "/" + id)).andExpect(jsonPath("$.data.roles.length()").value(1));

        // init sets a new password and language, and ends the user's sessions
        admin(put(USERS + "/" + id + "/init"), "{\"password\":\"init-" + login + "\",\"language\":\"de\"}")
                .andExpect(status().isNoContent());
        // The token from before init is refused, and a sign-in with the init password works.
        assertThat(accountStatus(userToken)).isEqualTo(401);
        String initToken = token(login, "init-" + login);
        assertThat(accountStatus(initToken)).isEqualTo(200);
        admin(get(USERS + "/" + id)).andExpect(jsonPath("$.data.language").value("de"));

        admin(delete(USERS + "/" + id)).andExpect(status().isNoContent());
        // A deleted user gives 404, and its last token is refused too.
        admin(get(USERS + "/" + id)).andExpect(status().isNotFound());
        assertThat(accountStatus(initToken)).isEqualTo(401);
    }

    @Test
    void webUserRulesAreChecked() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        // Reusing an existing login fails with 409 and AXIS_AAM_USERNAME_TAKEN.
        admin(post(USERS), "{\"login\":\"" + login + "\",\"roles\":[{\"id\":" + roleId("Administrator") + "}]}")
                .andExpect(status().isConflict()).andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_USERNAME_TAKEN"));
        // An empty login gives 400.
        admin(post(USERS), "{\"login\":\"\"}").andExpect(status().isBadRequest());
        // the site API account's role is not for web users, and the last role stays
        admin(put(USERS + "/" + id + "/roles/" + roleId("Mute API")), "{}").andExpect(status().isBadRequest());
        admin(delete(USERS + "/" + id + "/roles/" + roleId("Administrator"))).andExpect(status().isBadRequest());
        // The refused removal left the Administrator role in place.
        admin(get(USERS + "/" + id)).andExpect(jsonPath("$.data.roles[0].name").value("Administrator"));
        // An id that no user has, here Integer.MAX_VALUE, gives 404.
        admin(get(USERS + "/" + Integer.MAX_VALUE)).andExpect(status().isNotFound());
        // the API user is no web user
        enableSiteApi();
        int apiUserId = jdbc.queryForObject("select id from sec_users where login = ?", Integer.class, API_USER);
        // The webusers route answers 404 for the API user's id, so that account is not reachable
        // as a web user.
        admin(get(USERS + "/" + apiUserId)).andExpect(status().isNotFound());
    }

    @Test
    void roleChangeTakesEffectOnTheNextRequest() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        String userToken = token(login, "pw-" + login);
        assertThat(accountStatus(userToken)).isEqualTo(200);

        int role = operatorRole();
        // The operator role is added first, because the user's last role cannot be removed.
        admin(put(USERS + "/" + id + "/roles/" + role), "{}").andExpect(status().isNoContent());
        admin(delete(USERS + "/" + id + "/roles/" + roleId("Administrator"))).andExpect(status().isNoContent());
        // The same token that gave 200 now gets 403 and not 401, so the role change applies to the
        // session that already exists.
        assertThat(accountStatus(userToken)).isEqualTo(403);
    }

    @Test
    void userChangesOwnPassword() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        String userToken = token(login, "pw-" + login);

        // The user changes their own password with their own token, sending originPassword and
        // newPassword.
        mvc.perform(put(USERS + "/" + id + "/password").header(HttpHeaders.AUTHORIZATION, "Bearer " + userToken)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"originPassword\":\"pw-" + login + "\",\"newPassword\":\"new-" + login + "\"}"))
                .andExpect(status().isNoContent());
        // The change ends the current token, the old password no longer signs in (token() gives an
        // empty string), and the new password does.
        assertThat(accountStatus(userToken)).isEqualTo(401);
        assertThat(token(login, "pw-" + login)).isEmpty();
        assertThat(accountStatus(token(login, "new-" + login))).isEqualTo(200);
    }

    @Test
    void passwordChangeNeedsTheOriginPassword() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        String userToken = token(login, "pw-" + login);
        // Three bad bodies: no originPassword, a wrong originPassword, and an empty newPassword;
        // each must get 400.
        for (String body : new String[]{"{\"newPassword\":\"x\"}", "{\"originPassword\":\"wrong\",\"newPassword\":\"x\"}",
                "{\"originPassword\":\"pw-" + login + "\",\"newPassword\":\"\"}"}) {
            mvc.perform(put(USERS + "/" + id + "/password").header(HttpHeaders.AUTHORIZATION, "Bearer " + userToken)
                    .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isBadRequest());
        }
        // a refused change leaves the password and the session as they were
        assertThat(accountStatus(userToken)).isEqualTo(200);
        assertThat(token(login, "pw-" + login)).isNotEmpty();
    }

    @Test
    void separateSecUsersAreManagedWithTheirDigestHash() throws Exception {
        String login = unique();
        // Creating a separate account stores its digest hash in NnLibRealm as MD5 of
        // login:NnLibRealm:password.
        String created = admin(post(SEC_USERS + "/separate"), "{\"login\":\"" + login + "\",\"name\":\"Speaker " + login
                + "\",\"password\":\"pw-" + login + "\"}").andExpect(status().isCreated())
                .andExpect(jsonPath("$.data.login").value(login)).andReturn().getResponse().getContentAsString();
        int id = json.readTree(created).path("data").path("id").asInt();
        assertThat(realmHash(login)).isEqualTo(md5(login + ":NnLibRealm:pw-" + login));

        admin(get(SEC_USERS + "/separate").param("query", login)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.items[0].id").value(id));
        // An update with a new password replaces the stored realm hash with one built from that
        // password.
        admin(put(SEC_USERS + "/separate/" + id), "{\"id\":" + id + ",\"login\":\"" + login + "\",\"name\":\"Renamed "
                + login + "\",\"password\":\"new-" + login + "\"}").andExpect(status().isNoContent());
        admin(get(SEC_USERS + "/separate/" + id)).andExpect(jsonPath("$.data.name").value("Renamed " + login));
        assertThat(realmHash(login)).isEqualTo(md5(login + ":NnLibRealm:new-" + login));
        // the path names the user, also when the body has no id
        admin(put(SEC_USERS + "/separate/" + id), "{\"login\":\"" + login + "\",\"name\":\"Again " + login + "\"}")
                .andExpect(status().isNoContent());
        admin(get(SEC_USERS + "/separate/" + id)).andExpect(jsonPath("$.data.name").value("Again " + login));

        admin(delete(SEC_USERS + "/separate/" + id)).andExpect(status().isNoContent());
        admin(get(SEC_USERS + "/separate/" + id)).andExpect(status().isNotFound());
        // Deleting the account also removes its digest hash rows.
        assertThat(jdbc.queryForObject("select count(*) from sec_users_digest_hash where userid = ?", Integer.class, id)).isZero();
    }

    @Test
    void separateRoutesDoNotReachOtherAccounts() throws Exception {
        int webUser = createWebUser(unique(), "pw");
        enableSiteApi();
        // The ids of the admin, a web user and the API user, none of which is a separate account.
        int[] ids = {jdbc.queryForObject("select id from sec_users where login = 'admin'", Integer.class), webUser,
                jdbc.queryForObject("select id from sec_users where login = ?", Integer.class, API_USER)};
        for (int id : ids) {
            admin(get(SEC_USERS + "/separate/" + id)).andExpect(status().isNotFound());
        }
        for (int id : ids) {
            admin(delete(SEC_USERS + "/separate/" + id)).andExpect(status().isNotFound());
        }
        // The delete attempts left the web user in place.
        admin(get(USERS + "/" + webUser)).andExpect(status().isOk());
    }

    @Test
    void separateAccountWithAWebUsersLoginLeavesTheWebUserSignedIn() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        String userToken = token(login, "pw-" + login);
        // A separate account may take a login that a web user already has.
        admin(post(SEC_USERS + "/separate"), "{\"login\":\"" + login + "\",\"name\":\"Speaker\",\"password\":\"sp-" + login + "\"}")
                .andExpect(status().isCreated());

        // The web user's token still resolves to the web user's id, and the web user's own
        // password, not the separate account's, still signs in.
        mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, "Bearer " + userToken)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.id").value(id));
        assertThat(accountStatus(token(login, "pw-" + login))).isEqualTo(200);
    }

    @Test
    void globalSpeakerAccountGetsItsPassword() throws Exception {
        // queryForObject needs exactly one row: the only owner_type 0 user without a role, taken
        // as the global speaker; zero or several rows throw and fail the test.
        String speaker = jdbc.queryForObject("select login from sec_users u where owner_type = 0"
                + " and not exists (select 1 from sec_role_maps m where m.userid = u.id)", String.class);
        String password = unique();
        admin(put(SEC_USERS + "/global"), "{\"password\":\"" + password + "\"}").andExpect(status().isNoContent());
        assertThat(realmHash(speaker)).isEqualTo(md5(speaker + ":NnLibRealm:" + password));

        // An empty password is refused, and the earlier hash stays in place.
        admin(put(SEC_USERS + "/global"), "{\"password\":\"\"}").andExpect(status().isBadRequest());
        assertThat(realmHash(speaker)).isEqualTo(md5(speaker + ":NnLibRealm:" + password));
    }

    @Test
    void customizationIsTheCurrentUsersLanguage() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        String userToken = "Bearer " + token(login, "pw-" + login);
        // Customization acts on the user behind the token, so the language set here appears on
        // that user's web-user record.
        mvc.perform(put(SEC_USERS + "/customization").header(HttpHeaders.AUTHORIZATION, userToken)
                .contentType(MediaType.APPLICATION_JSON).content("{\"language\":\"cs\"}")).andExpect(status().isNoContent());
        mvc.perform(get(SEC_USERS + "/customization").header(HttpHeaders.AUTHORIZATION, userToken))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data.language").value("cs"));
        admin(get(USERS + "/" + id)).andExpect(jsonPath("$.data.language").value("cs"));
        // The admin's own customization is untouched and still reads en.
        admin(get(SEC_USERS + "/customization")).andExpect(jsonPath("$.data.language").value("en"));
    }

    /**
     * Sends the request with the admin bearer token.
     */
    private ResultActions admin(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header(HttpHeaders.AUTHORIZATION, bearer()));
    }

    /**
     * Adds the JSON content type and body, then sends the request as the admin.
     */
    private ResultActions admin(MockHttpServletRequestBuilder request, String body) throws Exception {
        return admin(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * A role of its own that grants no /webapi access (roles come with the installation; there is
     * no route to create one).
     */
    private int operatorRole() {
        // Each call makes a role with a unique name, so tests can create their own roles without
        // clashing.
        String name = "Operator " + unique();
        int id = jdbc.queryForObject("insert into sec_roles (name, isdefault) values (?, false) returning id", Integer.class, name);
        // The role gets only AAM_DEVICES_READ; the tests expect 403 from /webapi once this is the
        // user's only role.
        jdbc.update("insert into sec_role_permissions (roleid, permission) values (?, 'AAM_DEVICES_READ')", id);
        return id;
    }

    /**
     * queryForObject also fails the test when the login has no hash in NnLibRealm, because it
     * needs exactly one row.
     */
    private String realmHash(String login) {
        return jdbc.queryForObject("select h.hash from sec_users_digest_hash h join sec_users u on u.id = h.userid"
                + " join sec_digest_realms r on r.id = h.realmid where u.login = ? and r.realm = 'NnLibRealm'", String.class, login);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, the same form as the stored realm hash.
     */
    private static String md5(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
