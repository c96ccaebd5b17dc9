/*
 * Web endpoints for the software update check, each passing straight through to AutoUpdateService.
 * GET reads the current status. PATCH changes how often the check runs. POST runs a check at once
 * and returns the resulting status. No state is held here beyond the injected service.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.autoupdate;

import com.dortedex.aam.admin.api.json.AutoUpdatePatch;
import com.dortedex.aam.admin.api.json.AutoUpdateStatus;
import com.dortedex.aam.admin.service.AutoUpdateService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates a constructor for the final autoUpdateService field, and Spring injects through
 * it.
 */
@RequiredArgsConstructor
@RestController
@RequestMapping("/webapi/v1/autoUpdate")
@Tag(
        name = "Auto update",
        description = "Auto update is used for checking of new versions of the software"
)
public class AutoUpdateController {

    private final AutoUpdateService autoUpdateService;

    @Operation(summary = "Get auto update status", description = "A GET request to get information about auto update")
    @GetMapping(produces = "application/json")
    public AutoUpdateStatus getAutoUpdateStatus() {
        return autoUpdateService.getStatus();
    }

    @Operation(summary = "Patch check period", description = "A PATCH request to change check period for checking new updates")
    @PatchMapping(consumes = "application/merge-patch+json")
    public void patchAutoUpdatePeriod(@RequestBody @Valid AutoUpdatePatch patch) {
        autoUpdateService.patchPeriod(patch);
    }

    /**
     * Takes no body. The returned status is whatever the service reports after its immediate
     * check, so callers need no follow-up GET.
     */
    @Operation(summary = "Perform check now", description = "A POST request that will immediately perform auto update check")
    @PostMapping
    public AutoUpdateStatus checkAutoUpdateNow() {
        return autoUpdateService.checkNow();
    }
}
