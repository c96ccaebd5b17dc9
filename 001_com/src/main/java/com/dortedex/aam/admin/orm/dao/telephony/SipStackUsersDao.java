/*
 * Declares SIP stack user access. It covers plain loads by id, by port or of clients, and loads
 * that also bring the station, security user and registrar. It also covers an existence check on
 * userinfo, save, and delete.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SipStackUsers;

import java.util.List;

/**
 * SIP stack users (sip_stack_users): clients (AOR) and trunk accounts of the SIP servers.
 */
public interface SipStackUsersDao {
    /**
     * Throws NoRecordException when there is no such user.
     */
    SipStackUsers load(Integer id);
    /**
     * Users of the SIP server (port) with their station, security user and registrar.
     */
    List<SipStackUsers> loadWithStations(int serverId);
    /**
     * One user with its station, security user and registrar; 404 AxisErrorException when
     * missing.
     */
    SipStackUsers loadWithStationsById(int id);
    /**
     * Gives the plain rows of the users on the port, without joined data.
     */
    List<SipStackUsers> loadByVirtaddr(int port);
    /**
     * All clients (type AOR) of all SIP servers.
     */
    List<SipStackUsers> loadClients();
    /**
     * True when any row has this userinfo, counting the caller's own row too.
     */
    boolean checkUserinfoExists(String userinfo);
    /**
     * Inserts a new user (its generated id is set) or updates an existing one.
     */
    void save(SipStackUsers sipStackUsers);

    /**
     * Throws NoRecordException when there is no such user.
     */
    void delete(Integer id);
}
