/*
 * Both fields are Strings, so a phone number keeps any leading zeros, and the microphone source id
 * arrives as text such as "12".
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * VoIP (paging) source: its phone number and, for two-way paging, the microphone source.
 */
@Getter
@Setter
@NoArgsConstructor
public class VoipJson {

    @Schema(example = "557", description = "Phone number of the source")
    private String phoneNumber;

    @Schema(example = "12", description = "ID of the microphone source, only for PAGING_2WAY")
    private String speakerMicSrcId;
}
