/*
 * Adds the id, type and customId of a session, and lets Jackson pick the concrete subclass from
 * the type field of incoming JSON.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Base audio session object.")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // Each type value maps to a subclass, so "RTP" deserializes into AudioSessionRTP. Because the
    // property is existing and visible, the same string is also stored in the type field.
    @JsonSubTypes.Type(value = AudioSessionHTTP.class, name = "HTTP"),
    @JsonSubTypes.Type(value = AudioSessionSIP.class, name = "SIP"),
    @JsonSubTypes.Type(value = AudioSessionRTP.class, name = "RTP"),
    @JsonSubTypes.Type(value = AudioSessionWS.class, name = "WS")
})
public class AudioSessionBaseType extends AudioSessionBase {
  // Marked read-only, so the schema presents it as assigned by the server.
  @Schema(description = "Unique audio session id", example = "156", accessMode = READ_ONLY, requiredMode = REQUIRED)
  String id;
  @Schema(requiredMode = REQUIRED)
  String type;
  String customId;
}
