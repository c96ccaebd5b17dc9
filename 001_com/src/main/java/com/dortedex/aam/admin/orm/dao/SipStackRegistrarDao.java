/*
 * Declares read-only lookups of SIP registrations: by id as an Optional, by a substring of the
 * user agent name with or without some users left out, and the newest registration of one user.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;

import java.util.List;
import java.util.Optional;

/**
 * Registrations of SIP stack users (sip_stack_registrar), written by the SIP registrar.
 */
public interface SipStackRegistrarDao {
    /**
     * Gives an empty Optional, not an exception, when no row has the id.
     */
    Optional<SipStackRegistrar> findById(Integer id);
    /**
     * Registrations whose user agent name contains the text.
     */
    List<SipStackRegistrar> findByUserAgent(String userAgent);
    /**
     * As findByUserAgent, without the registrations of the listed SIP stack users.
     */
    List<SipStackRegistrar> findByUserAgentWithExcludes(String userAgent, List<Integer> excludedUserIds);
    /**
     * The user's registration with the latest validto; NoRecordException when there is none.
     */
    SipStackRegistrar loadByUserId(Integer userId);
}
