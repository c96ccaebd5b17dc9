/*
 * Exposes one HTTP POST endpoint at /webapi/v1/testTone that plays or stops the speaker test tone.
 * Spring validates the JSON body against the constraints declared on TestToneData and then passes
 * it unchanged to TestToneService.createCommand. The reply is an empty 201 Created.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.testtone;

import com.dortedex.aam.admin.api.json.TestToneData;
import com.dortedex.aam.admin.service.TestToneService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1/testTone")
@Validated
@Tag(name = "Test Tone", description = "testTone resource is used to play/stop the tone from speaker")
public class TestToneController {

    /**
     * The only dependency, set once through the constructor; the controller keeps no other state.
     */
    private final TestToneService testToneService;

    public TestToneController(final TestToneService testToneService) {
        this.testToneService = testToneService;
    }

    @Operation(summary = "Play/Stop a Test Tone", description = "A POST request to play/stop the test tone from speaker")
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public void playTone(@RequestBody @Valid final TestToneData data) {
        // @Valid runs before this call, so a body that breaks TestToneData's constraints is
        // rejected and the service is never reached.
        testToneService.createCommand(data);
    }
}
