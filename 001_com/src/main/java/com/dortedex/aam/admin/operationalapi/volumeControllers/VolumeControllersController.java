/*
 * Exposes volume controllers over REST under /api/v1.1/volumeControllers. Each endpoint delegates
 * a single call to VolumeControllerService and adds no logic of its own. Two GET endpoints read
 * all controllers or one by id, a PATCH applies a partial update, and two POST endpoints apply a
 * relative volume offset or switch the mute state. The Swagger annotations document the status
 * codes and their AxisErrorResponse bodies. Producing those codes is left to the service and to
 * Spring's request handling. The handlers share no state beyond the injected service.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import cz.nn.common.spring.web.error.AxisErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registers the bean under the name VolumeControllersControllerApi instead of the default name
 * derived from the class name.
 */
@RestController("VolumeControllersControllerApi")
@RequestMapping("/api/v1.1/volumeControllers")
@Tag(
        name = "Volume controllers",
        description =
                "A volume controller offsets the volume of a set of content classes in whole or parts "
                        + "of the audio site. The volume controllers are typically created during installation and setup, these "
                        + "endpoints are used to interact with already created volume controllers.")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"volumeControllerService"})))
public class VolumeControllersController {
    // Set once by the Lombok-generated constructor, which also carries @ConstructorProperties
    // naming its single parameter volumeControllerService.
    private final VolumeControllerService volumeControllerService;

    // Takes no parameters and returns whatever list the service builds. Spring serializes that
    // list as a JSON array, so an empty result is sent as [].
    @Operation(
            summary = "Get all volume controllers.",
            description =
                    "Get all available volume controllers. With a volume controller you can mute or adjust the volume.")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(
            value = {
                @ApiResponse(responseCode = "200", description = "Operation successful"),
                @ApiResponse(
                        responseCode = "401",
                        description = "Unauthorized",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "500",
                        description = "Internal server error",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            })
    public List<VolumeController> getVolumeControllers() {
        return volumeControllerService.getAll();
    }

    // Unlike the other endpoints, this one binds the id as an Integer. A path such as
    // /volumeControllers/abc therefore fails type conversion before the method runs, while
    // /volumeControllers/7 reaches getOne(7).
    @Operation(
            summary = "Get a specific volume controller.",
            description = "Specific target identified by id as visible in the Get all method.")
    @GetMapping(
            value = "{volumeControllerId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ApiResponses(
            value = {
                @ApiResponse(responseCode = "200", description = "Operation successful"),
                @ApiResponse(
                        responseCode = "401",
                        description = "Unauthorized",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "Volume controller not found",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "500",
                        description = "Internal server error",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            })
    public VolumeController getOneVolumeController(
            @Valid @Schema(description = "The id of the volume controller to get.")
                    @PathVariable
                    Integer volumeControllerId) {
        // The 404 documented above is not produced in this method; any not-found response comes
        // from the service call or from Spring's error handling.
        return volumeControllerService.getOne(volumeControllerId);
    }

    // Takes the id as a String and forwards the whole patch object. The update method decides
    // which of the nullable fields take effect.
    @Operation(
            summary = "Modify a specific volume controller",
            description = "Modify a volume controller.")
    @PatchMapping("{volumeControllerId}")
    @ApiResponses(
            value = {
                @ApiResponse(responseCode = "200", description = "Operation successful"),
                @ApiResponse(
                        responseCode = "401",
                        description = "Unauthorized",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "Volume controller not found",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "500",
                        description = "Internal server error",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            })
    public void patchVolumeController(
            @Valid @Schema(description = "Unique target id") @PathVariable String volumeControllerId,
            @Valid @RequestBody VolumeControllerPatch volumeControllerPatch) {
        // The method returns void, so a successful call answers 200 with an empty body.
        volumeControllerService.update(volumeControllerId, volumeControllerPatch);
    }

    // Example: POST /api/v1.1/volumeControllers/7/offsetVolume with the body {"volumeOffset": 10}
    // passes validation and reaches offsetVolume("7", change). A body with 150 breaks @Max(100)
    // and is rejected before the service is called.
    @Operation(
            summary =
                    "Modify the offset volume of a volume controller in relation to the current volume.",
            description =
                    "Make a volume change, relative to the current value. Use negative value to lower the volume. The resulting value will be clamped to the range [-100,+100] or the configured max/min offset of the volume controller.")
    @PostMapping("{volumeControllerId}/offsetVolume")
    @ApiResponses(
            value = {
                @ApiResponse(responseCode = "200", description = "Operation successful"),
                @ApiResponse(
                        responseCode = "401",
                        description = "Unauthorized",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "Volume controller not found",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "422",
                        description = "Can not offset volume due to min max offset constraints.",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "500",
                        description = "Internal server error",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            })
    public void postOffsetVolume(
            @Valid @Schema(description = "Unique target id") @PathVariable String volumeControllerId,
            @Valid @RequestBody VolumeControllerChange volumeControllerChange) {
        // Clamping to the controller's configured min and max, and the 422 case described above,
        // are left to offsetVolume; this method only forwards the request.
        volumeControllerService.offsetVolume(volumeControllerId, volumeControllerChange);
    }

    // Takes no request body and binds only the path id; each call asks the service to switch
    // between the muted and unmuted states.
    @Operation(
            summary = "Modify the mute state of a volume controller in relation to its current mute state.",
            description = "Empty post to switch between mute/unmute states of the target.")
    @PostMapping("{volumeControllerId}/toggleMute")
    @ApiResponses(
            value = {
                @ApiResponse(responseCode = "200", description = "Operation successful"),
                @ApiResponse(
                        responseCode = "401",
                        description = "Unauthorized",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "Volume controller not found",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "422",
                        description = "Mute state change not allowed for this volume controller.",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
                @ApiResponse(
                        responseCode = "500",
                        description = "Internal server error",
                        content =
                                @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            })
    public void postToggleMute(
            @Valid @Schema(description = "Unique target id") @PathVariable String volumeControllerId) {
        // The toggleMute method decides whether this controller may change its mute state and when
        // the documented 422 applies.
        volumeControllerService.toggleMute(volumeControllerId);
    }
}
