/*
 * Holds an RTP destination's name, address, ports, audio codec fields and linked content zone ids
 * as a mutable bean. Every field is a wrapper type, so any of them may be null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.rtpdestination;

import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RtpDestinationJson {
    private Integer id;
    private String name;
    private String destAddress;
    private Integer sourcePort;
    private Integer destPort;
    private AudioCodecEnum audioCodec;
    private Integer audioCodecPt;
    private Boolean usedInManyZones;
    private List<Integer> contentZoneIds;
}
