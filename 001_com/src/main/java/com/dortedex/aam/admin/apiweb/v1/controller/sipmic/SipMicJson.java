/*
 * Device body holding its identity, its read-only state and twelve key slots of one shape,
 * SipMicJson slot n always meaning key n. Every JsonNullable field is set to undefined at
 * construction. An instance made by new or by Jackson therefore starts with nothing defined, and
 * only keys present in the JSON become present. A key sent as null becomes present with a null
 * value, which is a different state from undefined.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * SIP MIC device with its twelve function keys. The fields start undefined, so a merge or update
 * can tell a value left out from an explicit null (which removes a function).
 */
@Getter
@Setter
@NoArgsConstructor
public class SipMicJson {

    /**
     * isPresent() separates a sent value, even a null one, from an omitted one.
     */
    @Schema(implementation = String.class, example = "112233aabbcc", description = "MAC address. Device key.")
    private JsonNullable<String> mac = JsonNullable.undefined();

    @Schema(implementation = String.class, example = "SIP MIC 1", description = "Name of the device")
    private JsonNullable<String> name = JsonNullable.undefined();

    /**
     * READ_ONLY only marks the OpenAPI schema, here and on the next two fields. Jackson still
     * reads the value if a client sends it.
     */
    @Schema(implementation = RegisteredEnum.class, example = "REGISTERED", description = "Registration status", accessMode = Schema.AccessMode.READ_ONLY)
    private JsonNullable<RegisteredEnum> status = JsonNullable.undefined();

    @Schema(implementation = String.class, example = "1.2.3.5", description = "IP address", accessMode = Schema.AccessMode.READ_ONLY)
    private JsonNullable<String> ipAddress = JsonNullable.undefined();

    /**
     * A plain Boolean without an undefined default. It is null both when absent and when not yet
     * set, so it cannot signal an omitted field.
     */
    @Schema(example = "true", description = "True for a SIP MIC, false for another SIP device", accessMode = Schema.AccessMode.READ_ONLY)
    private Boolean isSipMic;

    /**
     * Each of func1 to func12 has three states: undefined (the key is not in the JSON), present
     * with null, or present with a SipMicFuncJson. Code that merges slots must test isPresent()
     * before get(), because get() on an undefined JsonNullable throws NoSuchElementException.
     */
    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 1")
    private JsonNullable<SipMicFuncJson> func1 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 2")
    private JsonNullable<SipMicFuncJson> func2 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 3")
    private JsonNullable<SipMicFuncJson> func3 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 4")
    private JsonNullable<SipMicFuncJson> func4 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 5")
    private JsonNullable<SipMicFuncJson> func5 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 6")
    private JsonNullable<SipMicFuncJson> func6 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 7")
    private JsonNullable<SipMicFuncJson> func7 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 8")
    private JsonNullable<SipMicFuncJson> func8 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 9")
    private JsonNullable<SipMicFuncJson> func9 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 10")
    private JsonNullable<SipMicFuncJson> func10 = JsonNullable.undefined();

    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 11")
    private JsonNullable<SipMicFuncJson> func11 = JsonNullable.undefined();

    /**
     * The last slot. There is no list of slots, so each key is a named field of its own.
     */
    @Schema(implementation = SipMicFuncJson.class, description = "Function of key 12")
    private JsonNullable<SipMicFuncJson> func12 = JsonNullable.undefined();
}
