/*
 * Exposes create, read, list, update and delete of SIP servers as JSON endpoints under
 * /webapi/v1/sipServers. Each handler delegates to the single SipServerService it is built with
 * and wraps the result in SingleWrapper or UnpagedCollectionWrapper. Because the class is
 * @Validated, Spring method validation checks the @SipServerExists constraint on the id path
 * variable before a handler body runs. @Valid on the create body triggers bean validation of
 * SipServerJson, including its isValidPort check. Create answers 201 with the stored server, while
 * update and delete answer 204 with no body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.service.telephony.SipServerService;
import com.dortedex.aam.admin.validation.annotation.SipServerExists;

import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1/sipServers")
@Tag(name = "SIP servers", description = "sipServers resource is used to create, modify and list of SIP Servers for the telephony configuration.")
@Validated
public class SipServerController {
    /**
     * Injected once through the constructor and shared by every request; the controller keeps no
     * other state.
     */
    private final SipServerService sipServerService;

    public SipServerController(SipServerService sipServerService) {
        this.sipServerService = sipServerService;
    }

    /**
     * List all SIP servers
     */
    @Operation(summary = "Retrieve a list of SIP Servers", description = "A GET request lists of SIP servers.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Success"))
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<SipServerJson> getSipServers() {
        // The whole list goes back in one wrapper; no paging parameters are accepted.
        List<SipServerJson> servers = sipServerService.listSipServers();
        return new UnpagedCollectionWrapper<>(servers);
    }

    /**
     * Read the SIP server
     */
    @Operation(summary = "Retrieve a SIP Server", description = "A GET request to get a particular SIP server.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Success"))
    @GetMapping(value = "{sipServerId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public SingleWrapper<SipServerJson> getSipServer(@PathVariable
                                                     @SipServerExists
                                                     @Parameter(description = "ID of SIP server")
                                                             int sipServerId) {
        // If the @SipServerExists check on the id fails, method validation rejects the request
        // before this lookup is reached.
        SipServerJson server = sipServerService.getSipServer(sipServerId);
        return new SingleWrapper<>(server);
    }

    /**
     * Insert SIP Server
     */
    @Operation(summary = "Create a SIP Server", description = "A POST request to create a SIP server.")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public SingleWrapper<SipServerJson> createSipServer(@RequestBody
                                                        @Valid SipServerJson sipServerJson) {
        // The service returns only the new id, so the server is read back by that id. The response
        // therefore carries what is stored, such as the assigned id, rather than an echo of the
        // request body.
        int svrId = sipServerService.createSipServer(sipServerJson);
        SipServerJson server = sipServerService.getSipServer(svrId);
        return new SingleWrapper<>(server);
    }

    /**
     * Update SIP Server
     */
    @Operation(summary = "Update a SIP Server", description = "A PUT request for updating an existing SIP server.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @PutMapping(value = "{sipServerId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateSipServer(@PathVariable
                                @SipServerExists
                                @Parameter(description = "ID of SIP server")
                                        int sipServerId,
                                @RequestBody SipServerJson sipServerJson) {
        // The body reaches the service as Jackson deserialized it, so SipServerJson.isDirtyField
        // can tell which properties the client actually sent.
        sipServerService.updateSipServer(sipServerId, sipServerJson);
    }

    /**
     * Delete SIP Server
     */
    @Operation(summary = "Delete a SIP Server", description = "A DELETE request for deleting an existing SIP server.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @DeleteMapping(value = "{sipServerId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteSipServer(@PathVariable
                                @SipServerExists
                                @Parameter(description = "ID of SIP server")
                                        int sipServerId) {
        // Nothing is returned; the 204 status comes from @ResponseStatus on the method.
        sipServerService.deleteSipServer(sipServerId);
    }
}
