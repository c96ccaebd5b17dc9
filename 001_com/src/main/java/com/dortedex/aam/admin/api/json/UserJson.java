/*
 * Full user record that records which of username and password were set through their setters.
 * Jackson and other callers that use the setters add an entry to dirtyFields, so isDirtyField can
 * tell a field sent in a request apart from one left at its default. An explicit JSON null still
 * counts as set. Values copied from a JNA UserInfo are assigned directly, so they are not marked
 * as set. The password can be read from a request but is never written to a response.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.jna.platform.win32.Netapi32Util;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

import java.util.EnumSet;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserJson extends UserShortJson
{
    @Schema(description = "Id of the user.", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer id;
    @Schema(description = "The full name belonging to the user account.", accessMode = Schema.AccessMode.READ_ONLY)
    private String  fullName;
    @Schema(description = "The System ID of the user account.", accessMode = Schema.AccessMode.READ_ONLY)
    private String  sid;
    /**
     * Rejects a null or empty list only when bean validation is run.
     */
    @NotEmpty
    @Schema(description = "Roles of the group.", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<RoleJson> roles;
    @Schema(description = "Contains a comment associated with the user account.", accessMode = Schema.AccessMode.READ_ONLY)
    private String  comment;
    /**
     * Only read from a request (the admin user's change), never written out.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String  password;

    /**
     * Kept per instance and left out of JSON. It starts empty and only grows, because nothing here
     * ever removes an entry.
     */
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    /**
     * The constant names are lowercase so that they match the property names they track.
     */
    public enum Fields {
        username,
        password
    }

    @JsonIgnore
    public boolean isDirtyField(Fields field)
    {
        return dirtyFields.contains(field);
    }

    /**
     * Overrides the Lombok setter so that any assignment through it, null included, marks the
     * username as set before storing it.
     */
    @Override
    public void setUsername(String username)
    {
        dirtyFields.add(Fields.username);
        super.setUsername(username);
    }

    /**
     * Written by hand instead of generated by Lombok so that it can mark the password as set.
     * After this call, isDirtyField(Fields.password) returns true.
     */
    public void setPassword(String password)
    {
        dirtyFields.add(Fields.password);
        this.password = password;
    }

    public UserJson(boolean domain)
    {
        super(domain);
    }

    /**
     * The parent's all-args constructor assigns the username directly and bypasses setUsername, so
     * a user built here has no dirty fields. The Boolean is unboxed, so a null domain throws
     * NullPointerException.
     */
    public UserJson(Netapi32Util.UserInfo user, Boolean domain)
    {
        super(user.name, domain);
        this.fullName = user.fullName;
        this.comment = user.comment;
        this.sid = user.sidString;
    }
}
