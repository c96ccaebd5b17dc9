/*
 * REST endpoint that answers GET /webapi/v1/version with the server version from VersionService,
 * wrapped in a SingleWrapper and written as JSON. It holds no state and does no work of its own;
 * the service is injected through the constructor.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.version;

import com.dortedex.aam.admin.api.json.VersionJson;
import com.dortedex.aam.admin.service.VersionService;

import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open without sign-in: both security configurations ignore this path.
 */
@Tag(name = "Version")
@RestController
@RequestMapping("/webapi/v1/version")
public class VersionController {

    private final VersionService versionService;

    public VersionController(VersionService versionService) {
        this.versionService = versionService;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Get version", description = "A GET request to get the version of the server")
    public SingleWrapper<VersionJson> getVersion() {
        // Each call asks the service again; nothing is cached here.
        return new SingleWrapper<>(versionService.getVersion());
    }
}
