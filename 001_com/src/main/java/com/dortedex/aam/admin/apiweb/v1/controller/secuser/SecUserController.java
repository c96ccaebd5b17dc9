/*
 * Exposes REST endpoints under /webapi/v1/secusers that pass each request to SecUserService and
 * wrap the result for JSON output. The "separate" routes list, read, create, update and delete
 * individual accounts by numeric ID. The "global" route updates a pre-created global account from
 * its body alone. The "customization" routes read or write settings for the current user, with no
 * ID in the path. The controller holds nothing but the injected service, so its calls need no
 * particular order.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.secuser;

import com.dortedex.aam.admin.api.json.SecUserGlobalJson;
import com.dortedex.aam.admin.api.json.SecUserJson;
import com.dortedex.aam.admin.api.json.UserCustomization;
import com.dortedex.aam.admin.service.SecUserService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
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

@Tag(name = "SecUser", description = "SecUser resource provides management about account by which speaker "
		+ "signs up to server")
@RestController
@RequestMapping("/webapi/v1/secusers")
public class SecUserController {

	/**
	 * The one collaborator, injected through the constructor; every handler below delegates to it
	 * and adds no logic of its own.
	 */
	private final SecUserService secUserService;

	public SecUserController(SecUserService secUserService) {
		this.secUserService = secUserService;
	}

	// separateSecUsers

	@GetMapping(value = "separate", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(summary = "Get all secUsers", description = "A GET request for listing "
			+ "all of the separate secUsers.")
	public PagedListWrapper<SecUserJson> getSecUsers(@ParameterObject
													@PageableDefault(sort = "name")
													 Pageable pageable,
													 @RequestParam(value = "query", required = false) String query) {
		// Spring builds the Pageable from the page, size and sort request parameters, and sorts by
		// name when the client gives no sort. The optional query arrives as null when absent, and
		// the service decides what a null or empty query means.
		Page<SecUserJson> users = secUserService.getSecUsers(pageable, query);
		// The whole Page object goes to the wrapper, not just its content list.
		return new PagedListWrapper<>(users);
	}

	@GetMapping(value = "separate/{userId}", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(summary = "Get secUser", description = "A GET request for the separate secUser.")
	public SingleWrapper<SecUserJson> getSecUser(@Parameter(description = "ID of secUser")
												 @PathVariable Integer userId) {
		// A path segment that is not an integer fails conversion before this method runs. What an
		// unknown ID produces is left to the service.
		SecUserJson user = secUserService.getSecUser(userId);
		return new SingleWrapper<>(user);
	}

	@DeleteMapping("separate/{userId}")
	@Operation(summary = "Delete secUser", description = "A DELETE request for deleting separate secUser.")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteSecUser(@PathVariable Integer userId) {
		// If the service returns normally, the client gets 204 with an empty body. If the service
		// throws, the exception goes to Spring's error handling and the 204 is not sent.
		secUserService.deleteSecUser(userId);
	}

	@PutMapping(value = "separate/{userId}", consumes = MediaType.APPLICATION_JSON_VALUE)
	@Operation(summary = "Update secUser", description = "A PUT request for updating separate secUser.")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateSecUser(@Parameter(description = "ID of secUser")
							  @PathVariable Integer userId,
							  @RequestBody SecUserJson secUserJson) {
		// The path ID and the body are passed to the service side by side, and the service decides
		// how they relate.
		secUserService.updateSecUser(userId, secUserJson);
	}

	@PostMapping(value = "separate", consumes = MediaType.APPLICATION_JSON_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(summary = "Create secUser", description = "A POST request for creating separate secUser.")
	public ResponseEntity<SingleWrapper<SecUserJson>> createSecUser(@RequestBody SecUserJson secUserJson) {
		// Creation goes through createSeparateSecUser. The object the service returns, not the
		// request body, is what goes back to the client.
		SecUserJson createdSecUserJson = secUserService.createSeparateSecUser(secUserJson);
		// ResponseEntity is used here instead of @ResponseStatus so that the 201 Created status
		// can be sent together with a body.
		return new ResponseEntity<>(new SingleWrapper<>(createdSecUserJson), HttpStatus.CREATED);
	}

	@PutMapping(value = "global", consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Update secUser",
			description = "A PUT request for updating a pre-created global account, especially password.")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "401", description = "Unauthorized",
					content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public void updateGlobalUser(@RequestBody SecUserGlobalJson secUserJson) {
		// There is no path ID, so the body alone tells updateGlobalSecUser what to change.
		secUserService.updateGlobalSecUser(secUserJson);
	}

	@PutMapping(value = "customization", consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Customize secUser", description = "A PUT request to customize current user")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "401", description = "Unauthorized",
					content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public void updateCurrentSecUser(@RequestBody UserCustomization userCustomization) {
		// This overload of updateSecUser takes only the customization body. The service, not the
		// request path, decides which user is updated.
		secUserService.updateSecUser(userCustomization);
	}

	@GetMapping(value = "customization", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Get current secUser", description = "A GET request to get current secUser customization options")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized",
					content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public SingleWrapper<UserCustomization> getCurrentSecUserCustom() {
		// No argument is passed, so the service decides whose customization is returned.
		UserCustomization userCustomization = secUserService.getSecUserCustomization();

		return new SingleWrapper<>(userCustomization);
	}
}
