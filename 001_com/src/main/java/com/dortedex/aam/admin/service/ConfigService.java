/*
 * Declares configuration operations: reading and updating global server, network management and
 * admin user settings as JSON objects, and saving IP ranges for an address container identified by
 * owner type and id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.GlobalServerJson;
import com.dortedex.aam.admin.api.json.NetManagementJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.util.IPRange;

import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;

import java.util.List;

public interface ConfigService {

    GlobalServerJson getGlobalServer();

    NetManagementJson getNetManagement();

    void updateGlobalServer(GlobalServerJson param);

    void updateNetManagement(NetManagementJson netManagementJson);

    UserJson getAdminuser();

    void updateAdminuser(UserJson param);

    void saveContainerRanges(NetEAddrContainerOwnerType containerOwnerType, Integer addrContainerId, List<IPRange> ipRanges);

}
