/*
 * Wraps the codec list, where order matters and the first entry is the most preferred. Lombok's
 * toString prints the list, e.g. MediaRtpCodecsJson(codecs=[PCMU, PCMA]).
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Audio codecs of a SIP server.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpCodecsJson {

    @Schema(example = "[\"PCMU\", \"PCMA\", \"G722\", \"L16_MONO\"]", description = "Enabled codecs in order of preference")
    private List<String> codecs;
}
