package com.dortedex.aam.admin.service.telephony;

/**
 * Telephony routers (cct_routers), known by name.
 */
public interface CctRouterService {

    /**
     * The id of the router with that name; the router is created first when missing. main marks
     * the main router of the SIP servers.
     */
    Integer createOrGetRouterByName(String name, boolean main);
}
