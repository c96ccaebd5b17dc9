/*
 * Lombok bean for one public API user account: identifier, display name, login and password, all
 * plain strings, with no logic of its own.
 */
package com.dortedex.aam.admin.publicapi.secuser;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API user. The ID is a string.
 */
@Getter
@Setter
@NoArgsConstructor
public class SecUserJson {

    @Schema(example = "1", description = "ID of user")
    private String id;
    @Schema(example = "John Doe", description = "Name of user")
    private String name;
    @Schema(example = "john", description = "Login of user")
    private String login;
    @Schema(example = "secret", description = "Password of user")
    private String password;
}
