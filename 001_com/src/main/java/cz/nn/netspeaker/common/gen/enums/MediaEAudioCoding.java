/*
 * Six codings numbered 0 to 5 without gaps, with separate constants for the two G.711 laws;
 * @Getter exposes code and mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Audio coding, stored in audioprop_codec columns.
 */
@Getter
public enum MediaEAudioCoding implements HasCode {

    PCM(0, "PCM"),
    MP2(1, "MP2"),
    OPUS(2, "OPUS"),
    G711_ULAW(3, "G711_ULAW"),
    G711_ALAW(4, "G711_ALAW"),
    G722(5, "G722");

    private final int code;
    private final String mn;

    MediaEAudioCoding(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
