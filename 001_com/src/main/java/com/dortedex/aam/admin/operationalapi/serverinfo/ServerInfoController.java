/*
 * Serves GET /api/serverInfo as JSON. The path has no version segment, and the whole answer comes
 * from ServerInfoService.
 */
package com.dortedex.aam.admin.operationalapi.serverinfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The unversioned server info of the operational API, listed in both of its OpenAPI groups.
 */
@RestController
@AllArgsConstructor
@Tag(name = "Server info")
public class ServerInfoController {

    /**
     * Injected through the Lombok all-arguments constructor.
     */
    private final ServerInfoService serverInfoService;

    @Operation(summary = "Get server info", description = "Site, server name, address and version, API versions, locale, time zone and licence state.")
    @GetMapping(value = "/api/serverInfo", produces = MediaType.APPLICATION_JSON_VALUE)
    public ServerInfo getServerInfo() {
        // Returns the service's result unchanged; the controller adds nothing of its own.
        return serverInfoService.getServerInfo();
    }
}
