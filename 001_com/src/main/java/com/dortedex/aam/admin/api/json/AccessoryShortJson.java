/*
 * Cut-down accessory used inside volume control responses. It drops type, enabled flag,
 * destination and volume control, which keeps the two models from nesting each other.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryState;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Short accessory info of a volume control.
 */
@Getter
@Setter
@NoArgsConstructor
public class AccessoryShortJson {

    @Schema(example = "1", description = "ID of accessory")
    private Integer id;

    @Schema(example = "Button 1", description = "Name of accessory")
    private String name;

    @Schema(description = "State of accessory")
    private NetspkEAamAccessoryState status;

    @Schema(description = "Serial number of accessory")
    private String serialNumber;

    @Schema(description = "Device that hosts the accessory")
    private AccessoryHostDeviceJson accessoryHostDevice;
}
