package com.dortedex.aam.admin.orm.dao.telephony;

/**
 * Telephony routers (cct_routers).
 */
public interface CctRouterDao {

    /**
     * The id of the router with that name, inserted first when there is none. An existing router
     * keeps its main flag.
     */
    int createOrGetByName(String name, boolean main);
}
