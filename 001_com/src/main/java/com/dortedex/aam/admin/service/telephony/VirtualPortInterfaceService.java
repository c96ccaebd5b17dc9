package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;

/**
 * RTP interface of a virtual port (SIP server): the address type it is bound to and its UDP port
 * range.
 */
public interface VirtualPortInterfaceService {

    /**
     * The RTP interface of the port; a port without one first gets the next free default range.
     */
    MediaRtpInterfaceJson getRtpInterface(int portId);

    /**
     * Sets the values given; a null value keeps the stored one.
     */
    void setRtpInterface(int portId, MediaRtpInterfaceJson rtpInterface);
}
