/*
 * Describes the SIP variant of an audio session request. The OpenAPI schema fixes its type to SIP
 * and adds an optional device whose audio input carries sound back.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Getter;
import lombok.Setter;

@SchemaProperty(name = "type", schema = @Schema(description = "Type", allowableValues = "SIP"))
public class AudioSessionSIPPost extends AudioSessionBaseType {
    /**
     * The field is package-private; Lombok generates the getDuplexDevice and setDuplexDevice
     * accessors that serializers use.
     */
    @Schema(description = "The device which audio input will be used for sending audio back. You also need to specify sourceId in case when device has more than one input. When device has only one input, sourceId may be ommitted.This device must be in targets list (e.g. included in some zone). If the device is not specified, no audio will be sending back.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Getter
    @Setter
    DeviceWithSource duplexDevice;

}
