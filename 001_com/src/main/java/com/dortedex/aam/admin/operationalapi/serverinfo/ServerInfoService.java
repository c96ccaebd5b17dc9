/*
 * Builds a ServerInfo snapshot for the operational API from several sources: the private leader
 * site's name, the active node's name and streaming IP, the application version, the web proxy's
 * TLS port, the JVM default locale and time zone, and the license state. getServerInfo is the only
 * public entry point. It first resolves the active node through getActiveNode, which maps the
 * active-instance record to its full instance row by id. getAddrForNode then looks up that node's
 * address for the STREAMING interface type. When no instance is active, the server name and IP
 * stay null while every other field is still filled.
 */
package com.dortedex.aam.admin.operationalapi.serverinfo;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.LicenseStateJson;
import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;
import com.dortedex.aam.admin.db.model.sub.DbItfInstances;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddr;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.DbItfInstancesDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrTypeDao;
import com.dortedex.aam.admin.service.LicenseService;
import com.dortedex.aam.admin.service.VersionService;

import cz.nn.admin.certificates.dao.NetWebProxyDao;
import cz.nn.netspeaker.common.gen.enums.LicEState;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"aamSiteDao", "versionService", "dbItfInstancesDao", "dbItfActiveInstancesDao", "netInterfaceAddrDao", "netInterfaceAddrTypeDao", "netWebProxyDao", "licenseService"}) }))
public class ServerInfoService {

    private final AamSiteDao aamSiteDao;
    private final VersionService versionService;
    private final DbItfInstancesDao dbItfInstancesDao;
    private final DbItfActiveInstancesDao dbItfActiveInstancesDao;
    private final NetInterfaceAddrDao netInterfaceAddrDao;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final NetWebProxyDao netWebProxyDao;
    private final LicenseService licenseService;

    // The active node is resolved once and reused for both the name and the IP, so the two cannot
    // come from different nodes.
    public ServerInfo getServerInfo() {
        DbItfInstances activeNode = getActiveNode();

        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setSiteName(aamSiteDao.getPrivateLeaderSite().getName());
        serverInfo.setServerName(activeNode == null ? null : activeNode.getName());
        serverInfo.setServerVersion(versionService.readAppVersion());
        // The supported API version list is fixed here rather than read from configuration.
        serverInfo.setApiVersions(List.of("1.0", "1.1"));
        // The address lookup runs only when an active node exists; otherwise the IP is set to null
        // without querying the address tables.
        serverInfo.setServerIp(activeNode == null ? null : getAddrForNode(activeNode).getIpaddr());
        serverInfo.setServerPort(netWebProxyDao.getOne().getTlsport());
        serverInfo.setLocale(Locale.getDefault().toString());
        // getDisplayName with no arguments gives the long standard-time name in the default
        // locale, not a zone ID.
        serverInfo.setTimeZone(TimeZone.getDefault().getDisplayName());
        LicenseStateJson licenseStateJson = licenseService.getLicenseState();
        // The constant is the receiver of equals, so a null state status yields false instead of
        // failing; only the VALID state counts as licensed.
        serverInfo.setLicensingStatus(LicEState.VALID.equals(licenseStateJson.getStateStatus()));
        serverInfo.setLicenseUntil(licenseStateJson.getValidTo());

        return serverInfo;
    }

    // Converts the Optional from the active-instance DAO into a nullable instance row; callers
    // must check for null.
    private DbItfInstances getActiveNode() {
        Optional<DbItfActiveInstances> activeInstancesOptional = dbItfActiveInstancesDao.getActiveInstance();
        if (activeInstancesOptional.isPresent()) {
            DbItfActiveInstances activeInstances = activeInstancesOptional.get();
            return dbItfInstancesDao.getById(activeInstances.getId());
        }

        return null;
    }

    // Two lookups are needed: the STREAMING type row gives the type id, and that id plus the node
    // id selects the assigned interface address.
    private NetInterfaceAddr getAddrForNode(DbItfInstances dbItfInstances) {
        NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.STREAMING);
        return netInterfaceAddrDao.getNetInterfaceAssigned(dbItfInstances.getId(), netInterfaceAddrType.getId());
    }
}
