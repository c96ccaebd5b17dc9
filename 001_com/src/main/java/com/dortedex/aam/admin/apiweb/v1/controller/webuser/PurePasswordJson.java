/*
 * Request body with a clear-text password and a language code such as "en". Both are plain Strings
 * and stay null when the JSON leaves them out.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.webuser;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Password, with the language of the user, to set for a user.
 */
@Getter
@Setter
@NoArgsConstructor
public class PurePasswordJson {

    @Schema(example = "secret", description = "New password")
    private String password;

    @Schema(example = "en", description = "Language of the user")
    private String language;
}
