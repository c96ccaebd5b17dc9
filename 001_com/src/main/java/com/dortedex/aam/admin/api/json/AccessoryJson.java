/*
 * Full read model of an accessory. It joins its state, type and enabled flag with short forms of
 * the content zone it drives, the volume control it belongs to and its host device.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Accessory with its destination (content zone) and volume control.
 */
@Getter
@Setter
@NoArgsConstructor
public class AccessoryJson {

    @Schema(example = "1", description = "ID of accessory")
    private Integer id;

    @Schema(example = "Button 1", description = "Name of accessory")
    private String name;

    /**
     * Values come from the shared generated enums, so the allowed set is fixed there rather than
     * here.
     */
    @Schema(description = "State of accessory")
    private NetspkEAamAccessoryState status;

    @Schema(description = "Type of accessory")
    private NetspkEAamAccessoryType type;

    @Schema(description = "Serial number of accessory")
    private String serialNumber;

    /**
     * Primitive, so an accessory object built without this value reads as disabled.
     */
    @Schema(example = "true", description = "Accessory enabled/disabled")
    private boolean enabled;

    /**
     * Short zone form rather than a full zone, so the response carries no nested zone details.
     */
    @Schema(description = "Content zone the accessory controls")
    private ZoneShortJson destination;

    /**
     * Short form, keeping the accessory and volume control from nesting each other in full.
     */
    @Schema(description = "Volume control the accessory is assigned to")
    private VolumeControlShortJson volumeControl;

    @Schema(description = "Device that hosts the accessory")
    private AccessoryHostDeviceJson accessoryHostDevice;
}
