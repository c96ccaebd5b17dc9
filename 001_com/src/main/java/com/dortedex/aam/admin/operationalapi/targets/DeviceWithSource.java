/*
 * Pairs a device target with one of its sources, used where a session needs a specific device
 * input. Lombok generates the accessors and the empty constructor.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A device target together with one of its sources.
 */
@Getter
@Setter
@NoArgsConstructor
@Schema(description = "Device with source object")
public class DeviceWithSource {

    /**
     * Carries the dev_ prefix of TargetType.DEVICE.
     */
    @Schema(description = "Device target id (id of the sink).", example = "dev_15")
    String id;

    /**
     * Carries the dsc_ prefix of TargetType.DEVICE_SOURCE; it may be null when left out.
     */
    @Schema(description = "Source id of the device. May be left out when the device has only one input.", example = "dsc_3")
    String sourceId;
}
