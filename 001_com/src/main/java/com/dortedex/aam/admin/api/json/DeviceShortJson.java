/*
 * Short device info for volume control views: MAC, name, physical zone and its path.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Short device info of a volume control.
 */
@Getter
@Setter
@NoArgsConstructor
public class DeviceShortJson {

    @Schema(example = "00:0a:95:9d:68:05", description = "MAC address of device")
    private String mac;

    @Schema(example = "Name5", description = "Name of device")
    private String name;

    @Schema(example = "1", description = "ID of the physical zone of the device")
    private Integer zoneId;

    /**
     * zoneId is the first zone of this path, which then runs up to the root.
     */
    @Schema(description = "Physical zone path, from the zone up to the root")
    private List<IndividualPathJson> path;
}
