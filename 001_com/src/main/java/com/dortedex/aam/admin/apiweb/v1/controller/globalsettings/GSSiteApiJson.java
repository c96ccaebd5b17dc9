/*
 * Holds the enabled flag and the login of the site API user.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Settings of the site API user.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSSiteApiJson {

    @Schema(example = "true", description = "Site API enabled")
    private Boolean enabled;

    @Schema(example = "api", description = "Login of the site API user")
    private String username;

    /**
     * Bound in both directions like the other fields, because nothing here limits it to requests.
     */
    @Schema(example = "secret", description = "Password of the site API user")
    private String password;
}
