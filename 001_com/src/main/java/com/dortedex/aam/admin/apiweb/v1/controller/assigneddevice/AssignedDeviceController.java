/*
 * Exposes one HTTP DELETE endpoint at /webapi/v1/assignedDevices. It reads a JSON list of assigned
 * devices from the request body and passes it unchanged to DeviceService.deleteDevices. The
 * controller keeps no state of its own beyond the injected service. Success is answered with 204
 * and no body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.assigneddevice;

import com.dortedex.aam.admin.api.json.AssignedDevicesJson;
import com.dortedex.aam.admin.service.DeviceService;

import cz.nn.common.spring.web.error.AxisErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(
        name = "AssignedDevices",
        description = "AssignedDevices resource is used to prepare such device for modification. " +
                "This actually means to create a record to be modified or delete it. "
)
@RestController
@RequestMapping("/webapi/v1/assignedDevices")
public class AssignedDeviceController {
    /**
     * The only collaborator, set once through the constructor. The deletion logic lives in the
     * service.
     */
    private final DeviceService deviceService;

    public AssignedDeviceController(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @DeleteMapping(consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete assigned devices", description = "A DELETE request to delete assigned devices")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })

    public void deleteDevices(@RequestBody @Valid AssignedDevicesJson assignedDevicesJson) {
        deviceService.deleteDevices(assignedDevicesJson);
    }
}
