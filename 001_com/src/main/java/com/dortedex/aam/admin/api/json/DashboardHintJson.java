/*
 * Setup hints for the dashboard: each flag is true while one part of the configuration is still
 * missing.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Hints for the dashboard: what is still to be set up.
 */
@Getter
@Setter
@NoArgsConstructor
public class DashboardHintJson {

    @Schema(example = "true", description = "No physical zone exists")
    private boolean noPhysicalZonesCreated;

    @Schema(example = "true", description = "No content zone exists")
    private boolean noContentZoneCreated;

    @Schema(example = "true", description = "Streaming is bound to any interface")
    private boolean noNetworkInterfaceSelected;

    @Schema(example = "true", description = "No sink is assigned to a zone")
    private boolean noAssignedDevices;

    @Schema(example = "true", description = "No music source exists")
    private boolean noMusicSourcesCreated;
}
