package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The class represents a SIP MIC device by providing short information about it.
 **/
@Getter
@Setter
@NoArgsConstructor
public class SipMicShortJson {
    /**
     * Device key: the same value the /sipMics/{mac} endpoints take.
     */
    private String mac;
    private String name;
    private RegisteredEnum status;
    private String ipAddress;
    /**
     * True for a SIP MIC, false for another SIP device.
     */
    private Boolean isSipMic;
    /**
     * False for a device whose settings cannot be changed here.
     */
    private Boolean isChangeable;
}
