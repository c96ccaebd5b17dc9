/*
 * Carries one licence status value for the API; it is a plain bean with getters, setters and a
 * no-argument constructor and nothing else.
 */
package com.dortedex.aam.admin.settings.license;

import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Licence state as read from the licence manager.
 */
@Getter
@Setter
@NoArgsConstructor
public class LicenseStatusJson {

    /**
     * A single enum field; the schema example shows the value NON_LICENSED.
     */
    @Schema(example = "NON_LICENSED", description = "Licence status")
    private LicEAxisStatus status;
}
