/*
 * Jackson and OpenAPI data object for a full group record. It adds to the inherited name and
 * domain flag a required, non-empty list of roles and several read-only fields that the server
 * fills: id, sid, comment and isDefault. Unknown JSON properties are ignored when a request body
 * is read. Both constructors only pass name and domain to the parent, so every other field starts
 * as null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupJson extends GroupShortJson
{
    @Schema(description = "The ID of the group.", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer id;
    @Schema(description = "The System ID of the group.", accessMode = Schema.AccessMode.READ_ONLY)
    private String sid;
    @Schema(description = "Contains a comment associated with the group.", accessMode = Schema.AccessMode.READ_ONLY)
    private String comment;
    @NotEmpty
    @Schema(description = "Roles of the group.", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<RoleJson> roles;
    /**
     * The wrapper type lets this be null, and NON_NULL then leaves the property out of the
     * response entirely.
     */
    @Schema(description = "True when it's a predefined group which can't be deleted", accessMode = Schema.AccessMode.READ_ONLY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean isDefault;

    public GroupJson(String name, boolean domain)
    {
        super(name, domain);
    }

    public GroupJson(boolean domain)
    {
        super(domain);
    }
}
