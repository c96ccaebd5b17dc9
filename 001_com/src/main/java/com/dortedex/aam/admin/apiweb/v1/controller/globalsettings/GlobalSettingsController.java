/*
 * Exposes the admin web API for global settings under /webapi/v1/globalSettings. Audio, libraries,
 * calendar, proxy and site API settings are read and written by passing JSON straight to
 * GlobalSettingsService, while the license endpoints go through LicenseService. Most reads wrap
 * the service result in SingleWrapper, but server time is returned bare. Both license downloads
 * share one helper that adds attachment and no-cache headers and turns an empty byte array into
 * 404. A license upload looks synchronous to the caller: the text is stored, its record is polled
 * every 500 ms until it becomes VALID, fails or 10 seconds pass, and then the shared state lookup
 * builds the reply.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.LocalDateTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseWrapperJson;
import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;
import com.dortedex.aam.admin.error.AppErrorUtil;
import com.dortedex.aam.admin.error.AppReasonType;
import com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes;
import com.dortedex.aam.admin.error.LicenseExceptionCodes;
import com.dortedex.aam.admin.service.GlobalSettingsService;
import com.dortedex.aam.admin.service.LicenseService;
import com.dortedex.aam.admin.util.TimeUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.LicEState;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.validation.Valid;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every mapping below is relative to /webapi/v1/globalSettings, and the Tag groups these
 * operations together in the generated OpenAPI documentation.
 */
@Tag(name = "Global settings", description = "Global settings resource is used select events based on scheduler definitions. See also `schedulers` resource..")
@RestController
@RequestMapping("/webapi/v1/globalSettings")
public class GlobalSettingsController {

    /**
     * Upper bound on how long uploadLicense keeps polling. The elapsed time is checked before each
     * 500 ms sleep, so about 20 polls fit. A round that starts at 9.9 s still sleeps and polls, so
     * the real wait can run slightly past 10 s.
     */
    private static final long WAIT_FOR_LIC_MILLIS = 10_000;

    /**
     * Handles the audio, libraries, calendar, proxy and site API settings; this controller keeps
     * no state of its own between requests.
     */
    private final GlobalSettingsService globalSettingsService;
    /**
     * Handles every license operation: reading, finding the best file, the computer id, storing an
     * upload, loading a stored record and the overall state.
     */
    private final LicenseService licenseService;

    /**
     * Spring injects both services through this single constructor.
     */
    public GlobalSettingsController(GlobalSettingsService globalSettingsService, LicenseService licenseService) {
        this.globalSettingsService = globalSettingsService;
        this.licenseService = licenseService;
    }

    @GetMapping(value = "audio", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get audio settings", description = "A GET request to get the audio setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSAudioJson> getAudio() {
        GSAudioJson gsAudioJson = globalSettingsService.getAudio();
        // The settings object is returned inside SingleWrapper rather than as the top-level JSON
        // body, and most GET endpoints here follow the same pattern.
        return new SingleWrapper(gsAudioJson);
    }

    @PutMapping(value = "audio", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update audio settings", description = "A PUT request to update the audio setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateAudio(@Valid @RequestBody GSAudioJson gsAudioJson) throws Exception {
        // @Valid makes Spring run bean validation on the body first, so a constraint violation is
        // rejected before the service is reached.
        globalSettingsService.updateAudio(gsAudioJson);
    }

    @GetMapping(value = "libraries", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get libraries settings", description = "A GET request to get the libraries setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSLibrariesJson> getLibraries() {
        GSLibrariesJson gsLibrariesJson = globalSettingsService.getLibraries();
        return new SingleWrapper(gsLibrariesJson);
    }

    @PutMapping(value = "libraries", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update libraries settings", description = "A PUT request to update the libraries setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateLibraries(@RequestBody GSLibrariesJson gsLibrariesJson) {
        // This body carries no @Valid, so it reaches the service without bean validation at this
        // layer.
        globalSettingsService.updateLibraries(gsLibrariesJson);
    }

    @GetMapping(value = "calendar", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get calendar settings", description = "A GET request to get the calendar settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSCalendarJson> getCalendar() {
        GSCalendarJson gsCalendarJson = globalSettingsService.getCalendar();
        return new SingleWrapper(gsCalendarJson);
    }

    @PutMapping(value = "calendar", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update calendar settings", description = "A PUT request to update the calendar setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateCalendar(@RequestBody GSCalendarJson gsCalendarJson) {
        // Passed through unchanged; any checking of the calendar data is left to the service.
        globalSettingsService.updateCalendar(gsCalendarJson);
    }

    @GetMapping(path = "license/download")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get local license", description = "A GET request to get local license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<Resource> downloadLicense() throws IOException {
        LicenseWrapperJson license = licenseService.getLicense();
        // A fresh ObjectMapper with Jackson's default settings is used here, not the mapper Spring
        // MVC uses for the JSON responses of the other endpoints.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(license);
        // The JSON string is turned into bytes with the platform default charset before being
        // offered as license.json.
        return prepareFileDownloadResponse(json.getBytes(), "license.json");
    }

    @GetMapping(path = "currentlicense/download")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get current license", description = "A GET request to get current license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<Resource> downloadCurrentLicense() {
        // The service supplies raw file bytes. Unlike the JSON download above, they are sent
        // unchanged under the name license.key.
        byte[] bestLicense = licenseService.findBestLicenseFile();
        return prepareFileDownloadResponse(bestLicense, "license.key");
    }

    /**
     * Shared by both downloads. It builds the headers first, but they are attached only on the 200
     * path; the 404 path returns a bare response.
     */
    private ResponseEntity<Resource> prepareFileDownloadResponse(byte[] license, String fileName) {
        ByteArrayResource resource = new ByteArrayResource(license);
        HttpHeaders header = new HttpHeaders();
        // Content-Disposition attachment tells browsers to save the body as a file with the given
        // name instead of showing it.
        header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName);
        header.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
        header.add(HttpHeaders.PRAGMA, "no-cache");
        header.add(HttpHeaders.EXPIRES, "0");

        // A zero-length array yields 404. For example, 0 bytes gives notFound, while 512 bytes
        // gives 200 with Content-Length 512 and text/plain.
        if (resource != null && license.length > 0) {
            return ResponseEntity.ok()
                    .headers(header)
                    .contentLength(license.length)
                    .contentType(MediaType.TEXT_PLAIN).body(resource);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    @GetMapping(value = "computerid", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get computer", description = "A GET request to get computerId (sometimes called machineId, deviceId or CpuId) for generating old (*.key) format of the license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<ComputerIdJson> getComputerId() {
        ComputerIdJson computerIdJson = licenseService.getComputerId();
        // A null from the service becomes an AxisErrorException carrying COMPUTER_ID_NOT_FOUND
        // with status 404.
        if (computerIdJson == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_COMPUTER_ID_NOT_FOUND, HttpStatus.NOT_FOUND.value()));
        }
        return new SingleWrapper(computerIdJson);
    }

    @GetMapping(value = "license", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get licence", description = "A GET request to get state of current license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
    })
    public SingleWrapper<LicenseStateJson> getLicense() {
        // Shares getLicenseState with uploadLicense, so both return the same shape and apply the
        // same 404 rule.
        return getLicenseState();
    }

    @PostMapping("license/upload")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Upload licence", description = "A POST request to upload state of new license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "422", description = "Unprocessable entity", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
    })
    public SingleWrapper<LicenseStateJson> uploadLicense(@RequestParam("file") MultipartFile file) {
        String licText = null;
        try {
            // Reads the whole multipart part as UTF-8 text; an empty file gives an empty string.
            licText = extractDeliveredLicenseText(file);
        } catch (IOException e) {
            // A read failure is reported as an invalid value for the "file" parameter.
            AxisErrorException.reportInvalidValue("file", "Unable to extract data from multipart content");
        }

        Integer sourceId = null;

        try {
            // The returned source id is the key used below to poll the stored record.
            sourceId = licenseService.upload(licText);
        } catch (Exception e) {
            // Any exception from upload, whatever its cause, is replaced by the INVALID_LICENCE
            // error on "file", and the original exception is not passed on.
            throw AppErrorUtil.reportException("file", LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID, AppReasonType.INVALID_LICENCE);
        }

        // poll the uploaded license until it is validated or the wait time runs out
        boolean licReady = false;
        // The clock starts after the upload has been stored, so storage time does not count
        // against the 10 second window.
        long started = System.currentTimeMillis();
        while (System.currentTimeMillis() - started < WAIT_FOR_LIC_MILLIS) {
            try {
                // Sleeping before the first load gives validation time to run; with a 500 ms step
                // the first look happens about half a second after upload.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // unexpected case
                throw new RuntimeException("Interrupted");
            }
            // The record is reloaded on every round because its state changes between polls.
            LicSourcesInstalled licSource = licenseService.loadLicense(sourceId);
            // A missing record ends the wait at once with 422 NOT_PROCESSED and the parameter
            // error FILE=INVALID_LICENSE_KEY.
            if (licSource == null) {
                AxisErrorResponse aerr = ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_NOT_PROCESSED, HttpStatus.UNPROCESSABLE_ENTITY.value());
                aerr.getError().addParameterError("FILE","INVALID_LICENSE_KEY");
                throw new AxisErrorException(aerr);
            } else  if (licSource.getStateEnum() == LicEState.INSTALLED) {
                // continue
            } else if (licSource.getStateEnum() == LicEState.VALID) {
                // VALID is the only state that sets licReady; INSTALLED keeps the loop going until
                // time runs out.
                licReady = true;
                break;
            } else {
                // any other state means the license was rejected
                AxisErrorResponse aerr = ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_STATUS, HttpStatus.UNPROCESSABLE_ENTITY.value(),licSource.getStateEnum());
                // The rejecting state is passed both as an argument of the STATUS error and as a
                // STATE parameter error, so clients can read which state was reached.
                aerr.getError().addParameterError("FILE","INVALID_LICENSE_KEY");
                aerr.getError().addParameterError("STATE",licSource.getStateEnum().toString());
                throw new AxisErrorException(aerr);
            }
        }

        // Reached only when every poll saw INSTALLED. For example, a license still INSTALLED after
        // 10 s gets 408 with the same NOT_PROCESSED code that a missing record gets with 422.
        if (!licReady) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_NOT_PROCESSED, HttpStatus.REQUEST_TIMEOUT.value()));
        }

        // On success the reply is the overall current license state, not the state of the uploaded
        // record.
        return getLicenseState();
    }

    private SingleWrapper<LicenseStateJson> getLicenseState() {
        // A null state becomes an AxisErrorException carrying LICENSE_NOT_FOUND with status 404.
        LicenseStateJson licenseState = licenseService.getLicenseState();
        if (licenseState == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_NOT_FOUND, HttpStatus.NOT_FOUND.value()));
        }
        return new SingleWrapper(licenseState);
    }

    /**
     * Public and static, so it can be used without a controller instance. It returns the full
     * decoded text of the part.
     */
    public static String extractDeliveredLicenseText(MultipartFile file) throws IOException, UnsupportedEncodingException {
        String ret = null;
        try (InputStream is = file.getInputStream()){

            StringBuilder textBuilder = new StringBuilder();
            // InputStreamReader replaces malformed UTF-8 bytes with U+FFFD instead of failing.
            // Closing the reader also closes the stream, so the outer try only closes it a second
            // time.
            try (InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
                int c;
                char[] buffer = new char[8192];
                // read returns the number of chars filled or -1 at end of stream, and only that
                // count is appended. For example, 10000 chars arrive as 8192 and then 1808.
                while ((c = reader.read(buffer)) != -1) {
                    textBuilder.append(buffer, 0, c);
                }
            }
            ret =  textBuilder.toString();
        }
        return ret;
    }

    @GetMapping(value = "proxy", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get proxy settings", description = "A GET request to get the proxy setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSProxyJson> getProxy() {
        GSProxyJson proxyJson = globalSettingsService.getProxy();
        // Uses the same SingleWrapper reply pattern as the other settings reads.
        return new SingleWrapper(proxyJson);
    }

    @PutMapping(value = "proxy", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update proxy settings", description = "A PUT request to update the proxy setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateProxy(@RequestBody GSProxyJson gsProxyJson) {
        globalSettingsService.updateProxy(gsProxyJson);
    }

    @GetMapping(value = "localDateTime", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get server time", description = "A GET request to get server time")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public LocalDateTimeJson getServerTime() {
        // Returned bare, without SingleWrapper, unlike the other GET endpoints in this controller.
        return TimeUtil.getServerTime();
    }

    @GetMapping(value = "siteApi", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get site API settings", description = "A GET request to get the SiteApi settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSSiteApiJson> getSiteApi() {
        GSSiteApiJson proxyJson = globalSettingsService.getSiteApi();
        return new SingleWrapper(proxyJson);
    }

    /**
     * A request must declare Content-Type application/merge-patch+json. A plain application/json
     * body does not match this mapping, and Spring answers 415.
     */
    @PatchMapping(value = "siteApi", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update site API settings", description = "A PATCH request to update the SiteApi settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateSiteApi(@RequestBody GSSiteApiJson gsSiteApiJson) {
        // The PATCH body is handed over as one object, and how its fields are applied is left to
        // the service.
        globalSettingsService.updateSiteApi(gsSiteApiJson);
    }

}
