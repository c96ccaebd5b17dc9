package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@SchemaProperty(
        name = "type",
        schema = @Schema(description = "Type", allowableValues = "SIP")
)
@Builder
public class AudioSessionSIP extends AudioSessionBaseType {
    @Getter
    @Setter
    @Schema(description = "Sip uri", example = "sip:557@172.25.13.223",
            accessMode = Schema.AccessMode.READ_ONLY)
    String sipUri;
}
