/*
 * Serves the REST resource under /webapi/v1/webusers for listing, creating, reading, updating and
 * deleting web users, for their role links, and for the admin password and the current session.
 * Most endpoints only bind path variables, query parameters and JSON bodies and pass them straight
 * to WebUserService, the bean named "webUserServiceImpl". Password change and admin password
 * setting go to SecUserService instead, after a not-null check on one password field. Logout reads
 * the caller's Authentication from the security context and removes that bearer token from both
 * JdbcTokenStoreFork and SimpleOAuthTokenCache. Every field is a final dependency set in the
 * constructor, so the controller holds no per-request state of its own.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.webuser;

import com.dortedex.aam.admin.config.SecurityServiceConfigImpl;
import com.dortedex.aam.admin.service.SecUserService;
import com.dortedex.aam.admin.util.JdbcTokenStoreFork;
import com.dortedex.aam.admin.util.SimpleOAuthTokenCache;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.security.json.InitUserJson;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.json.WebUserJson;
import cz.nn.common.spring.web.security.service.WebUserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Web user",
        description = "Web user resource is used to create, modify and list web users by which is it's possible to login")
@RestController
@RequestMapping("/webapi/v1/webusers")
public class WebUserController {

    /**
     * Used only for the debug messages written at the start of passwordChange and initUser.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WebUserController.class);

    private final WebUserService webUserService;
    /**
     * Used only in doLogoutCurrentUser, where entries are removed both by token value and by user
     * name.
     */
    private final SimpleOAuthTokenCache tokenCache;
    /**
     * Used only in doLogoutCurrentUser, to delete the refresh token, the access token and the
     * user's tokens from the store.
     */
    private final JdbcTokenStoreFork jdbcTokenStoreFork;
    /**
     * Receives only the two password operations, passwordChange and setAdminPassword; every other
     * operation goes to webUserService.
     */
    private final SecUserService secUserService;

    public WebUserController(final @Qualifier("webUserServiceImpl") WebUserService webUserService,
                             final SimpleOAuthTokenCache tokenCache,
                             final JdbcTokenStoreFork jdbcTokenStoreFork,
                             final SecUserService secUserService) {
        this.webUserService = webUserService;
        this.tokenCache = tokenCache;
        this.jdbcTokenStoreFork = jdbcTokenStoreFork;
        this.secUserService = secUserService;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "List web users", description = "A GET request to list all web users")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public PagedListWrapper<WebUserJson> getUsers(@ParameterObject @PageableDefault(sort = "name") Pageable pageable,
                                                  @RequestParam(value = "query", required = false) String query,
                                                  @RequestParam(value = "roleId", required = false) Integer roleId) {
        // When the client sends no sort, @PageableDefault sorts by "name". query and roleId are
        // optional and arrive as null when absent, so the service must accept null for either
        // filter.
        Page<WebUserJson> users = webUserService.getUsers(pageable, query, roleId);
        // Wraps the Spring Page so the JSON reply carries the page content together with the
        // paging data.
        return new PagedListWrapper<>(users);
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @Operation(summary = "Create web user", description = "A POST request to create new web user")
    @ApiResponses(value = {@ApiResponse(responseCode = "201", description = "Created"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public ResponseEntity<SingleWrapper<WebUserJson>> createUser(@RequestBody
                                                                         WebUserJson webUserJson) {
        // The body is passed on without @Valid, so no bean validation runs here; only the
        // service's own checks apply.
        WebUserJson createdWebUserJson = webUserService.createUser(webUserJson);
        // The explicit CREATED status on the ResponseEntity matches the @ResponseStatus above, so
        // the reply is 201 with the created user wrapped in SingleWrapper.
        return new ResponseEntity<>(new SingleWrapper<>(createdWebUserJson), HttpStatus.CREATED);
    }

    @GetMapping(value = "{userId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get web user", description = "A GET request to get web user")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public SingleWrapper<WebUserJson> getUser(@Parameter(description = "ID of web user")
                                              @PathVariable int userId) {
        // userId is bound as a primitive int, so a non-numeric path segment fails binding before
        // this method is entered.
        WebUserJson user = webUserService.getUser(userId);
        return new SingleWrapper<>(user);
    }

    @DeleteMapping(value = "{userId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete web user", description = "A DELETE request to delete existing web user")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})

    public void deleteUser(@Parameter(description = "ID of web user")
                           @PathVariable int userId) {
        // The 204 status comes from @ResponseStatus; the method returns nothing, and the outcome
        // depends only on what the service does or throws.
        webUserService.deleteUser(userId);
    }

    @PutMapping(value = "{userId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update web user", description = "A PUT request to update existing web user")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public void updateUser(@Parameter(description = "ID of web user")
                           @PathVariable int userId, @RequestBody WebUserJson userJson) {
        // The id comes from the path, not from the body, and both are passed to the service
        // together.
        webUserService.updateUser(userId, userJson);
    }

    @PutMapping(value = "{userId}/roles/{roleId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Assign role to web user", description = "A PUT request to assign role to existing web user")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public void assignRoleToUser(@Parameter(description = "ID of web user")
                                 @PathVariable int userId,
                                 @Parameter(description = "ID of role")
                                 @PathVariable String roleId) {
        // roleId is bound here as a String path variable, while the roleId filter on the list
        // endpoint is an Integer request parameter.
        webUserService.assignRoleToUser(userId, roleId);
    }

    @DeleteMapping(value = "{userId}/roles/{roleId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Unassign web user from role", description = "A DELETE request to unassign web user from role")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public void unassignRoleFromUser(@Parameter(description = "ID of web user")
                                     @PathVariable int userId,
                                     @Parameter(description = "ID of role")
                                     @PathVariable String roleId) {
        // Same path shape as the assign endpoint; only the HTTP method and the service call
        // differ.
        webUserService.unassignRoleFromUser(userId, roleId);
    }

    @PutMapping(value = "{userId}/password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Change password", description = "A PUT request to change password of web user")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public ResponseEntity<Void> passwordChange(@Parameter(description = "ID of web user")
                                               @PathVariable int userId,
                                               @RequestBody PasswordChangeJson passwordChangeJson) {
        // The user id is not included in this message.
        LOGGER.debug("Changing password for an user...");
        // originPassword is the only field that goes through Validate.notNull here, and it does so
        // before the service call; the other fields of PasswordChangeJson reach the service
        // unchecked by this method.
        Validate.notNull(passwordChangeJson.getOriginPassword(), "originPassword");
        secUserService.passwordChange(userId, passwordChangeJson);
        // noContent() builds a 204 with no body, the same status declared by @ResponseStatus.
        return ResponseEntity.noContent().build();
    }

    @GetMapping(value = "adminPasswordState", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get state of admin password", description = "A GET request to get state of admin password")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public SingleWrapper<PasswordStateJson> getAdminPasswordState() {
        // The query is for the fixed account named by SecurityServiceConfigImpl.ADMIN_USER_NAME,
        // not for the caller, so every authenticated caller gets the same answer.
        boolean hasSetPassword = webUserService.hasSetPassword(SecurityServiceConfigImpl.ADMIN_USER_NAME);
        // The boolean is put into a PasswordStateJson so the reply is a JSON object with a
        // passwordSet flag rather than a bare boolean.
        PasswordStateJson passwordStateJson = new PasswordStateJson();
        passwordStateJson.setPasswordSet(hasSetPassword);
        return new SingleWrapper<>(passwordStateJson);
    }

    @PutMapping(value = "adminPasswordSet", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Set admin password", description = "A PUT request to set admin")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public void setAdminPassword(@RequestBody PurePasswordJson secUserGlobalJson) {
        // As in passwordChange, only the password field goes through Validate.notNull before the
        // body is handed to SecUserService.
        Validate.notNull(secUserGlobalJson.getPassword(), "password");
        secUserService.setAdminPassword(secUserGlobalJson);
    }

    @PutMapping(value = "logout")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Logout current user", description = "A PUT request to logout current user")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public void logoutCurrentUser() {
        // A PUT with no body. All the work is in doLogoutCurrentUser, and the reply is 204 whether
        // or not anything was removed.
        doLogoutCurrentUser();
    }

    @PutMapping(value = "{userId}/init")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Initialize user", description = "A PUT request to initialize user")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public ResponseEntity<Void> initUser(@Parameter(description = "ID of web user")
                                         @PathVariable int userId,
                                         @RequestBody InitUserJson initUserJson) {
        LOGGER.debug("Changing password for an user...");
        // The whole InitUserJson body and the path id go to the service; this method checks none
        // of the fields.
        webUserService.initUser(userId, initUserJson);
        return ResponseEntity.noContent().build();
    }

    private void doLogoutCurrentUser() {
        // SecurityContextHolder returns the context of the request now being handled, so the token
        // read below belongs to the caller of the logout endpoint.
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no Authentication in the context, nothing is removed and the endpoint still answers
        // 204.
        if (authentication != null) {
            // The cast requires the request to have been authenticated with a bearer token; any
            // other Authentication type makes it throw ClassCastException.
            final BearerTokenAuthentication bearerTokenAuthentication = (BearerTokenAuthentication) authentication;
            // The raw token string taken from the request is used below as the key for removal
            // from both the store and the cache.
            final String tokenValue = bearerTokenAuthentication.getToken().getTokenValue();
            // The same token value is passed to both the refresh-token and the access-token
            // removal; the store decides what each call matches.
            jdbcTokenStoreFork.removeRefreshToken(tokenValue);
            jdbcTokenStoreFork.removeAccessToken(tokenValue);
            // This removal is keyed by the user name from the Authentication, not by the token
            // value.
            jdbcTokenStoreFork.removeUsersToken(authentication.getName());
            // The cache is cleared after the store, by token value and then by user name,
            // mirroring the store removals above.
            tokenCache.remove(tokenValue);
            tokenCache.removeUser(authentication.getName());
        }
    }
}
