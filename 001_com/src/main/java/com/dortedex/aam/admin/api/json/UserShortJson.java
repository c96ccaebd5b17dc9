/*
 * Minimal user data: the account name and whether the account comes from the domain. The all-args
 * constructor sets the fields directly and never calls the setters, which subclasses may override.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserShortJson
{
    /**
     * Enforced only when bean validation is run. The constructors here never check it.
     */
    @NotNull
    @Schema(description = "The name of the user account.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String  username;
    @Schema(description = "True if user is from domain.", requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean domain;

    /**
     * Leaves the username null, so the caller must set it before this object is validated.
     */
    public UserShortJson(boolean domain)
    {
        this.domain = domain;
    }
}
