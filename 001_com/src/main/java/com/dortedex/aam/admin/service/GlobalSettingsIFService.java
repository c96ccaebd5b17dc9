/*
 * Declares the operations behind the global settings web API: listing nodes and their network
 * interface addresses, assigning and unassigning interfaces to nodes, and reading or writing the
 * multicast range, Bonjour settings, HTTP proxy web access and port range. Implementations define
 * how these map to storage.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.BonjourJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.HttpProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.MCastRangeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrAssignListJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrTypeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NodeInfoJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.PortRangeJson;

import java.util.List;

public interface GlobalSettingsIFService {
    List<NodeInfoJson> getNodes();

    /**
     * Assigns the interfaces listed in the JSON to the node identified by nodeId.
     */
    void assignInterfaces(int nodeId, NetInterfaceAddrAssignListJson netInterfaceAddrAssignListJson);

    /**
     * Removes a single interface, identified by interfaceId, from the given node.
     */
    void unassignInterface(int nodeId, int interfaceId);

    /**
     * The node id is a boxed Integer here, unlike the int used by the assign methods.
     */
    List<NetInterfaceAddrJson> getNetInterfaceAddrs(Integer nodeId);

    MCastRangeJson getMCastRange();

    void setMCastRange(MCastRangeJson mCastRangeJson);

    /**
     * Bonjour has separate global and single setters but only a global getter.
     */
    void setBonjourGlobal(BonjourJson bonjourJson);

    void setBonjourSingle(BonjourJson bonjourJson);

    BonjourJson getBonjourGlobal();

    HttpProxyJson getWebAccess();

    void updateWebAccess(HttpProxyJson httpProxyJson);

    List<NetInterfaceAddrTypeJson> getNetInterfaceAddrTypes();

    void setPortRange(PortRangeJson portRangeJson);

    PortRangeJson getPortRange();
}
