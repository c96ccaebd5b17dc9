/*
 * One named input of a device target, as listed to API clients; Lombok generates the accessors.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * A source available on a device target, e.g. Line-In.
 */
@Schema(description = "Target source object")
@Getter
@Setter
public class TargetSource {

    /**
     * Carries the dsc_ prefix of TargetType.DEVICE_SOURCE.
     */
    @Schema(description = "Unique source id.", example = "dsc_3", requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    /**
     * Display name meant for users, not an identifier.
     */
    @Schema(description = "Source nice name.", example = "Line-In", requiredMode = Schema.RequiredMode.REQUIRED)
    String name;
}
