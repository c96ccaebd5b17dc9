package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.Getter;
import lombok.Setter;

/**
 * Bean which is being sent over web socket about SIP clients and trunks.
 */
@Getter
@Setter
public class SipNotificationEvent extends BasicNotificationEvent {

    /**
     * ID of sip client.
     */
    Integer clientId;

    /**
     * If sip client is registered.
     */
    Boolean clientRegistered;

    /**
     * ID of sip trunk.
     */
    Integer trunkId;

    /**
     * Sip trunk register status.
     */
    Integer trunkRegStatus;
}
