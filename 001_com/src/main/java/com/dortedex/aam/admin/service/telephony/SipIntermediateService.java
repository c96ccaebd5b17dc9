package com.dortedex.aam.admin.service.telephony;

/**
 * Telephony rows (virtual ports, users, router numbers) that sit between the SIP servers and the
 * audio sources.
 */
public interface SipIntermediateService {

    /**
     * Creates a paging port named after the source, a telephony user with the phone number as its
     * internal number, the number in the paging router that dials the user, and the user's station
     * on the port.
     */
    PortRouterUserNumber createPagingVoipPort(String name, String phoneNumber);
}
