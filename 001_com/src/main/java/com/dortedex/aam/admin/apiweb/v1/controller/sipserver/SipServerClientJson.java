/*
 * Carries a SIP server client as JSON and records which of its properties were assigned. Several
 * fields are JsonNullable and start undefined, so an absent property differs from an explicit
 * null. Every setter also adds its constant to dirtyFields, and isDirtyField lets later code ask
 * whether a property was set since construction.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.validation.annotation.SipClientCreate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * Json SipServer client
 */
@Getter
@SipClientCreate
public class SipServerClientJson {

    /**
     * Client id
     */
    @Schema(description = "ID of the client.", example = "133")
    Integer id;

    /**
     * Client's name
     */
    @Schema(implementation = String.class, description = "Client nice name.", example = "client 133")
    JsonNullable<String> name = JsonNullable.undefined();

    /**
     * User ID of client
     */
    @Schema(implementation = String.class, description = "User ID of the client.", example = "010133")
    JsonNullable<String> userId = JsonNullable.undefined();

    /**
     * Login name
     */
    @Schema(implementation = String.class, description = "Client’s username for login.", example = "login1")
    JsonNullable<String> login = JsonNullable.undefined();

    /**
     * Password change flag
     */
    @Schema(description = "Always false.", example = "false")
    @JsonProperty("changePassword")
    boolean passwordChange;

    /**
     * Password
     */
    @Schema(implementation = String.class, description = "Always null.")
    JsonNullable<String> password = JsonNullable.undefined();

    /**
     * Registration info
     */
    @Schema(description = "Registration info or null, if the client is not registered.")
    String registeredInfo;

    /**
     * Starts undefined, so an omitted property is told apart from an explicit false or null.
     */
    @Schema(implementation = Boolean.class, description = "True, if the client is disabled.", example = "false")
    JsonNullable<Boolean> disabled = JsonNullable.undefined();

    /**
     * Starts empty and is excluded from JSON, so it only reflects setter calls made on this
     * instance.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    /**
     * Has one constant per field, named after that field, so a setter and the field it marks stay
     * paired.
     */
    public enum Fields {
        id, name, userId, login, passwordChange, password, registeredInfo, disabled
    }

    public void setId(Integer id)
    {
        // The field is marked even when the new value is null or equal to the old one; adding an
        // already marked field leaves the set unchanged.
        dirtyFields.add(Fields.id);
        this.id = id;
    }

    public void setName(JsonNullable<String> name)
    {
        dirtyFields.add(Fields.name);
        this.name = name;
    }

    public void setUserId(JsonNullable<String> userId)
    {
        dirtyFields.add(Fields.userId);
        this.userId = userId;
    }

    public void setLogin(JsonNullable<String> login)
    {
        dirtyFields.add(Fields.login);
        this.login = login;
    }

    /**
     * The primitive defaults to false when never set, so the dirty mark is the only way to tell an
     * unset flag from an explicit false.
     */
    public void setPasswordChange(boolean passwordChange)
    {
        dirtyFields.add(Fields.passwordChange);
        this.passwordChange = passwordChange;
    }

    public void setPassword(JsonNullable<String> password)
    {
        dirtyFields.add(Fields.password);
        this.password = password;
    }

    public void setRegisteredInfo(String registeredInfo)
    {
        dirtyFields.add(Fields.registeredInfo);
        this.registeredInfo = registeredInfo;
    }

    public void setDisabled(JsonNullable<Boolean> disabled)
    {
        dirtyFields.add(Fields.disabled);
        this.disabled = disabled;
    }

    /**
     * Returns true only after the matching setter has run at least once on this instance.
     */
    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }


}
