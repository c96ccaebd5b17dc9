/*
 * Serves GET /webapi/v1/account by asking the WebUserService for the current user and returning it
 * wrapped in a SingleWrapper as JSON. The controller reads no request data. Which user counts as
 * current is decided entirely inside the service. The only dependency is the service bean chosen
 * by name at construction, and it is shared by all requests.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.webuser;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.security.json.WebUserJson;
import cz.nn.common.spring.web.security.service.WebUserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Account resource is used to access current account information.
 */
@Tag(name = "Account", description = "Account resource is used to access current account information")
@RestController
@RequestMapping(value = "/webapi/v1/account")
public class AccountController {

    /**
     * Final and set once, so this one service instance answers every request to this controller.
     */
    private final WebUserService webUserService;

    /**
     * Constructor for AccountController.
     * @param webUserService to work with webUserService
     */
    public AccountController(
            @Qualifier("webUserServiceImpl") WebUserService webUserService) {
        // The @Qualifier selects the bean named "webUserServiceImpl", so Spring's injection stays
        // unambiguous even if another WebUserService bean is registered.
        this.webUserService = webUserService;
    }

    /**
     * Get Current account.
     * @return DTO of current User
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get account", description = "A GET request to get current account")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = {
                    @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            })
    })
    public SingleWrapper<WebUserJson> getAccount() {
        // The identity comes only from the service. Nothing from the request path or parameters is
        // passed to it.
        WebUserJson user = webUserService.getCurrentUser();
        // Wrapping makes the body the wrapper's JSON with the user nested inside, rather than the
        // bare user object that the dashboard endpoint's style would give.
        return new SingleWrapper<>(user);
    }

}
