/*
 * A primitive boolean, so it defaults to false and is always written. Lombok names its getter
 * isPasswordSet, which Jackson still maps to the property passwordSet.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.webuser;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Whether the user has a password.
 */
@Getter
@Setter
@NoArgsConstructor
public class PasswordStateJson {

    @Schema(example = "true", description = "True when a password is set")
    private boolean passwordSet;
}
