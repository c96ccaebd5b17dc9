/*
 * Describes a SIP audio session for the operational API, adding a SIP URI, an extension and an
 * optional duplex device to the base session type; Lombok supplies the no-argument constructor and
 * the accessors.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Documents a "type" property whose only allowed value is SIP.
 */
@SchemaProperty(
        name = "type",
        schema = @Schema(description = "Type", allowableValues = "SIP")
)
@NoArgsConstructor
public class AudioSessionSIP extends AudioSessionBaseType {
    /**
     * Marked READ_ONLY, so the generated schema lists it in responses only.
     */
    @Getter
    @Setter
    @Schema(description = "Sip uri", example = "sip:557@172.25.13.223",
            accessMode = Schema.AccessMode.READ_ONLY)
    String sipUri;

    @Getter
    @Setter
    @Schema(description = "Phone extension of the session.", example = "557")
    String extension;

    /**
     * NOT_REQUIRED, so this may be omitted and left null.
     */
    @Getter
    @Setter
    @Schema(description = "The device which audio input is sent back.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    DeviceWithSource duplexDevice;
}
