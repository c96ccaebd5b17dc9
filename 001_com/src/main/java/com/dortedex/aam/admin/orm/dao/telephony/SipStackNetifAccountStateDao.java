package com.dortedex.aam.admin.orm.dao.telephony;

/**
 * Registration state of SIP trunk accounts (sip_stack_netitf_account_state).
 */
public interface SipStackNetifAccountStateDao {
    /**
     * First non-null reg_status of the account over its nodes, or null.
     */
    String getAccountRegStateByAccountId(int accountId);
}
