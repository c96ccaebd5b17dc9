/*
 * Serves GET /webapi/v1/audioProfiles. It asks the injected SourceService for the audio profiles
 * and returns them as one unpaged collection with status 200.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.source;

import com.dortedex.aam.admin.api.json.AamAudioProfileJson;
import com.dortedex.aam.admin.service.SourceService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Audio profiles")
@RestController
@RequestMapping("/webapi/v1/audioProfiles")
public class AudioProfileController {

    /**
     * Only dependency; the controller holds no other state.
     */
    private final SourceService sourceService;

    public AudioProfileController(SourceService sourceService) {
        this.sourceService = sourceService;
    }

    @GetMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get audio profiles", description = "A GET request to get all audio profiles")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public UnpagedCollectionWrapper<AamAudioProfileJson> getAudioProfiles(@RequestParam(value = "nonPcm", required = false) Boolean nonPcm) {
        List<AamAudioProfileJson> profiles = sourceService.getAudioProfiles(nonPcm);
        // The whole list is wrapped at once, and this endpoint accepts no paging parameters.
        return new UnpagedCollectionWrapper<>(profiles);
    }

}
