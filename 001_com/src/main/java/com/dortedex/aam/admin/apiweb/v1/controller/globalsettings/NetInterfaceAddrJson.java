package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceAddrJson {
    /**
     * Boxed ids, so both stay null when omitted.
     */
    private Integer netInterfaceAddrId;
    private Integer nodeId;
    private String netInterfaceName;
    private String ipAddress;
    /**
     * False when the engine no longer finds the interface.
     */
    private boolean valid;

}
