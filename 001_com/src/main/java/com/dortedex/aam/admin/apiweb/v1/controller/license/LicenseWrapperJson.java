/*
 * Wraps the local system description, which is downloaded as license.json.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.license;

import com.dortedex.aam.admin.api.json.license.SystemDescriptionJson;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Local licence description, downloaded as license.json.
 */
@Getter
@Setter
@NoArgsConstructor
public class LicenseWrapperJson {

    @Schema(description = "Description of this system")
    private SystemDescriptionJson systemDescription;
}
