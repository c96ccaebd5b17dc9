/*
 * Identifies the device an accessory is attached to, by MAC, name and IP address.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Device that hosts an accessory.
 */
@Getter
@Setter
@NoArgsConstructor
public class AccessoryHostDeviceJson {

    @Schema(example = "00:0a:95:9d:68:05", description = "MAC address of the host device")
    private String mac;

    @Schema(example = "Name5", description = "Name of the host device")
    private String name;

    /**
     * Held as plain text; this class applies no address format check.
     */
    @Schema(example = "1.2.3.5", description = "IP address of the host device")
    private String ipAddress;
}
