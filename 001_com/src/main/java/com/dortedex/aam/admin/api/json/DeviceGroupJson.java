/*
 * Groups the devices of a content zone by the physical zone path they share.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Devices of a content zone under one physical zone path.
 */
@Getter
@Setter
@NoArgsConstructor
public class DeviceGroupJson {

    /**
     * Ordered from the device's own zone up to the root; order matters when the path is displayed
     * or compared.
     */
    @Schema(description = "Physical zone path, from the zone up to the root")
    private List<IndividualPathJson> path;

    @Schema(description = "Devices under this path")
    private List<DeviceJson> devices;
}
