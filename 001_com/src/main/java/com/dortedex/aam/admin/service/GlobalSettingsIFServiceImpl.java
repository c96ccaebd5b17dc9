/*
 * Spring service behind the global settings API: it reads entities through DAOs, maps them to JSON
 * objects and writes JSON changes back. It covers node interface address assignments, the
 * multicast address range, the DNS advertisement (Bonjour) bitmask, HTTP/HTTPS web proxy access
 * and the port range. The class-level @Transactional wraps the public methods, and several write
 * methods also retry on SaveException using the configured attempt count and delay. State shared
 * across calls is the lazily cached streaming address type id and the dnsadv bitmask, which the
 * Bonjour getters and setters read and rewrite.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.BonjourJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.HttpProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.MCastRangeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrAssignJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrAssignListJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrFullJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrTypeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NodeInfoJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.PortRangeJson;
import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.AamGlobalPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.NetAddrContainerDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.util.GlobalSettingsIFServiceUtil;
import com.dortedex.aam.admin.util.IPRange;
import com.dortedex.aam.admin.util.IPRangeUtil;

import com.dortedex.aam.admin.orm.dao.DbItfInstancesDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrAssignDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrTypeDao;
import cz.nn.admin.certificates.dao.NetWebProxyDao;
import com.dortedex.aam.admin.db.model.sub.DbItfInstances;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddr;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrAssign;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;
import cz.nn.admin.certificates.model.sub.NetWebProxy;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.netspeaker.common.gen.enums.NetEDnsService;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see GlobalSettingsIFService
 */
@Service
@Transactional
public class GlobalSettingsIFServiceImpl implements GlobalSettingsIFService {

    /**
     * Non-static inner class instance created at field initialisation. Its apply reads
     * netInterfaceAddrAssignDao from this service only when called, and the constructor has set
     * that field before any call can reach it.
     */
    FunctionImplementation mapNodes = new FunctionImplementation();
    private final DbItfInstancesDao dbItfInstancesDao;
    private final NetInterfaceAddrDao netInterfaceAddrDao;
    private final NetInterfaceAddrAssignDao netInterfaceAddrAssignDao;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final NetAddrContainerDao netAddrContainerDao;
    private final NetAddrRangeDao netAddrRangeDao;
    private final AamSiteDao aamSiteDao;
    private final AamGlobalPropDao aamGlobalPropDao;
    private final NetWebProxyDao netWebProxyDao;
    /**
     * Id of the STREAMING address type, null until ensurePrimaryAddrTypeId first runs; after that
     * it is reused for the lifetime of the bean.
     */
    private Integer primaryAddrTypeId;
    private final NetIpPortStatService netIpPortStatService;

    public GlobalSettingsIFServiceImpl(DbItfInstancesDao dbItfInstancesDao,
                                       NetInterfaceAddrDao netInterfaceAddrDao,
                                       NetInterfaceAddrAssignDao netInterfaceAddrAssignDao,
                                       NetInterfaceAddrTypeDao netInterfaceAddrTypeDao,
                                       NetAddrContainerDao netAddrContainerDao,
                                       NetAddrRangeDao netAddrRangeDao,
                                       AamSiteDao aamSiteDao,
                                       AamGlobalPropDao aamGlobalPropDao, NetWebProxyDao netWebProxyDao, NetIpPortStatService netIpPortStatService) {
        this.dbItfInstancesDao = dbItfInstancesDao;
        this.netInterfaceAddrDao = netInterfaceAddrDao;
        this.netInterfaceAddrAssignDao = netInterfaceAddrAssignDao;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.netAddrContainerDao = netAddrContainerDao;
        this.netAddrRangeDao = netAddrRangeDao;
        this.aamSiteDao = aamSiteDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
        this.netWebProxyDao = netWebProxyDao;
        this.netIpPortStatService = netIpPortStatService;
    }

    /**
     * @see GlobalSettingsIFService#getNodes()
     */
    @Override
    public List<NodeInfoJson> getNodes() {
        // One query loads the nodes, then mapNodes runs one more getAssignedInterfaces query per
        // node, so the query count grows with the number of nodes.
        List<DbItfInstances> all = dbItfInstancesDao.getAll();
        return all.stream().map(i -> mapNodes.apply(i)).toList();
    }

    /**
     * @see GlobalSettingsIFService#assignInterfaces(int, NetInterfaceAddrAssignListJson)
     */
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void assignInterfaces(int nodeId, NetInterfaceAddrAssignListJson netInterfaceAddrAssignJson) {
        // Keyed by type id, so a later item for the same type replaces an earlier one. For
        // example, items (type 1, addr 5) then (type 1, addr 7) assign only addr 7. LinkedHashMap
        // keeps the request order for the assign calls below.
        Map<Integer, Integer> requestedAssignmentsByType = new LinkedHashMap<>();
        netInterfaceAddrAssignJson.getNetInterfaceAddrList().forEach(item -> requestedAssignmentsByType.put(item.getNetInterfaceAddrTypeId(), item.getNetInterfaceAddrId()));

        Set<Integer> requestedTypeIds = requestedAssignmentsByType.keySet();
        // Existing assignments are removed before assigning when their type is being replaced or
        // they are of the "any" kind. Each requested type then ends up with exactly one address,
        // while assignments of other types stay as they were.
        List<NetInterfaceAddrAssign> assignedInterfaces = netInterfaceAddrAssignDao.getAssignedInterfaces(nodeId);
        assignedInterfaces.stream()
                .filter(assignedInterface -> {
                    return shouldUnassignBeforeAssign(assignedInterface, requestedTypeIds);
                }).forEach(assignedInterface -> {
                    netInterfaceAddrAssignDao.unassign(assignedInterface.getAddrtypeid(), assignedInterface.getAddrid(), nodeId);
                });

        // Runs only after the unassign pass above, so assign never meets an old row of the same
        // type for this node.
        requestedAssignmentsByType.forEach((typeId, addrId) -> {
            netInterfaceAddrAssignDao.assign(typeId, addrId, nodeId);
        });
    }

    private boolean shouldUnassignBeforeAssign(NetInterfaceAddrAssign assignedInterface, Set<Integer> requestedTypeIds) {
        // True when the request supplies a new address for this assignment's type, or when the
        // assignment is an "any" type, which is always cleared.
        return requestedTypeIds.contains(assignedInterface.getAddrtypeid()) || isAnyInterfaceType(assignedInterface);
    }

    private boolean isAnyInterfaceType(NetInterfaceAddrAssign assignedInterface) {
        // An assignment whose type is not loaded never counts as "any".
        if (assignedInterface == null || assignedInterface.getNetInterfaceAddrType() == null) {
            return false;
        }

        // Checks the enum constant name first, ignoring case.
        if (assignedInterface.getNetInterfaceAddrType().getTypeEnum() != null
                && "ANY".equalsIgnoreCase(assignedInterface.getNetInterfaceAddrType().getTypeEnum().name())) {
            return true;
        }

        // Falls back to the type's display name containing "any" in any letter case, for example
        // "Any". Locale.ROOT keeps the lowercasing independent of the server's default locale.
        String typeName = assignedInterface.getNetInterfaceAddrType().getName();
        return typeName != null && typeName.toLowerCase(Locale.ROOT).contains("any");
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void unassignInterface(int nodeId, int netInterfaceAddrId) {
        // Unassigns only under the STREAMING type id, whatever other types the address may also be
        // assigned under.
        ensurePrimaryAddrTypeId();
        netInterfaceAddrAssignDao.unassign(this.primaryAddrTypeId, netInterfaceAddrId, nodeId);
    }

    @Override
    public List<NetInterfaceAddrJson> getNetInterfaceAddrs(Integer nodeId) {
        List<NetInterfaceAddr> netInterfaces;

        // A null nodeId lists interface addresses of all nodes instead of one node.
        if (nodeId != null) {
            netInterfaces = netInterfaceAddrDao.getNetInterfaces(nodeId.intValue());
        } else {
            netInterfaces = netInterfaceAddrDao.getNetInterfaces();
        }

        // Each address must have its network interface loaded, because both the name and the valid
        // flag are read from it.
        List<NetInterfaceAddrJson> jsons = netInterfaces.stream().map(nia -> {
            NetInterfaceAddrJson netInterfaceAddrJson = new NetInterfaceAddrJson();
            netInterfaceAddrJson.setIpAddress(nia.getIpaddr());
            netInterfaceAddrJson.setNetInterfaceAddrId(nia.getId());
            netInterfaceAddrJson.setNetInterfaceName(nia.getNetInterface().getName());
            netInterfaceAddrJson.setNodeId(nia.getNodeid());
            netInterfaceAddrJson.setValid(nia.getNetInterface().isValid());
            return netInterfaceAddrJson;
        }).toList();

        return jsons;
    }

    public List<NetInterfaceAddrFullJson> getNetInterfaceAddrsFull() {
        List<NetInterfaceAddr> interfaceAddrFull = netInterfaceAddrDao.getNetInterfaceAddrFull();

        // Same address fields as getNetInterfaceAddrs, plus the list of address types each address
        // is assigned under.
        List<NetInterfaceAddrFullJson> jsons = interfaceAddrFull.stream().map(nia -> {
            NetInterfaceAddrJson netInterfaceAddrJson = new NetInterfaceAddrJson();
            NetInterfaceAddrFullJson netInterfaceAddrFullJson = new NetInterfaceAddrFullJson();
            netInterfaceAddrFullJson.setNetInterfaceAddr(netInterfaceAddrJson);

            netInterfaceAddrJson.setIpAddress(nia.getIpaddr());
            netInterfaceAddrJson.setNetInterfaceAddrId(nia.getId());
            netInterfaceAddrJson.setNetInterfaceName(nia.getNetInterface().getName());
            netInterfaceAddrJson.setNodeId(nia.getNodeid());
            netInterfaceAddrJson.setValid(nia.getNetInterface().isValid());


            // When the entity has no assignment collection, the types list is left unset on the
            // JSON rather than set to an empty list.
            if (nia.getNetInterfaceAddrAssign() != null) {
                List<NetInterfaceAddrTypeJson> netInterfaceAddrTypeJsonList = nia.getNetInterfaceAddrAssign().stream().map(a -> {
                    NetInterfaceAddrTypeJson netInterfaceAddrTypeJson = new NetInterfaceAddrTypeJson();
                    netInterfaceAddrTypeJson.setId(a.getNetInterfaceAddrType().getId());
                    netInterfaceAddrTypeJson.setName(a.getNetInterfaceAddrType().getName());
                    netInterfaceAddrTypeJson.setImplicit(a.getNetInterfaceAddrType().getImplicit());
                    netInterfaceAddrTypeJson.setType(a.getNetInterfaceAddrType().getTypeEnum());
                    return netInterfaceAddrTypeJson;
                }).toList();

                netInterfaceAddrFullJson.setNetInterfaceAddrTypes(netInterfaceAddrTypeJsonList);
            }

            return  netInterfaceAddrFullJson;
        }).toList();

        return jsons;
    }

    /**
     * Maps one node to its JSON, including the (address id, address type id) pair of every
     * assignment; used by getNodes.
     */
    private final class FunctionImplementation implements Function<DbItfInstances, NodeInfoJson> {
        /**
         * @see Function
         */
        @Override
        public NodeInfoJson apply(DbItfInstances instance) {
            NodeInfoJson nodeInfoJson = new NodeInfoJson();

            nodeInfoJson.setId(instance.getId());
            nodeInfoJson.setName(instance.getName());

            // One DAO query per mapped node.
            List<NetInterfaceAddrAssign> assignedList = netInterfaceAddrAssignDao.getAssignedInterfaces(instance.getId());
            nodeInfoJson.setNetInterfaceAddrList(assignedList.stream().map(item -> new NetInterfaceAddrAssignJson(item.getAddrid(), item.getAddrtypeid())).toList());

            return nodeInfoJson;
        }
    }

    /**
     * The first call queries the STREAMING type and stores its id; later calls skip the query.
     */
    private void ensurePrimaryAddrTypeId() {
        if (this.primaryAddrTypeId == null) {
            NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.STREAMING);
            this.primaryAddrTypeId = netInterfaceAddrType.getId();
        }
    }

    @Override
    public MCastRangeJson getMCastRange() {
        // Only the first range of the global multicast container is reported; any further ranges
        // are ignored.
        NetAddrContainer netAddrContainer = getGlobalNetAddrContainer();

        MCastRangeJson mcastRangeJson = new MCastRangeJson();
        List<NetAddrRange> ranges = netAddrContainer.getRanges();
        // An empty container yields a JSON with start and end left unset.
        if (ranges.size() == 0) {
            return mcastRangeJson;
        }

        List<IPRange> ipRanges = new ArrayList<>();
        // Rebuilds the range from its stored base and size and formats it with IPRangeUtil. The
        // text is then split at the first dash; text without a dash is treated as a single
        // address, used as both start and end.
        ipRanges.add(new IPRange(ranges.get(0).getBase(), ranges.get(0).getSize()));
        String ipRangesToString = IPRangeUtil.ipRangesToString(ipRanges);

        int indexOf = ipRangesToString.indexOf("-");
        if (indexOf > 0) {
            mcastRangeJson.setStartIPAddress(ipRangesToString.substring(0, indexOf));
            mcastRangeJson.setEndIPAddress(ipRangesToString.substring(indexOf + 1));
        } else {
            mcastRangeJson.setStartIPAddress(ipRangesToString);
            mcastRangeJson.setEndIPAddress(ipRangesToString);
        }
        return mcastRangeJson;
    }

    @Override
    @Retryable(value = { SaveException.class }, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setMCastRange(MCastRangeJson mCastRangeJson) {
        // Both ends are required. They are joined as start-end, the same dash form that
        // getMCastRange splits apart.
        Validate.notNull(mCastRangeJson.getStartIPAddress(), "startAddress");
        Validate.notNull(mCastRangeJson.getEndIPAddress(), "endAddress");

        List<IPRange> ipRanges = IPRangeUtil.ipRanges(mCastRangeJson.getStartIPAddress()+"-"+mCastRangeJson.getEndIPAddress());
        // The text must parse to exactly one range; zero or several ranges throw, and the
        // RuntimeException also rolls back the transaction.
        if (ipRanges.size() != 1) {
            throw new RuntimeException("Unable to detect ip addreses for " + mCastRangeJson);
        }

        // The owner id comes from the existing global container, so the ranges are saved under the
        // same owner that getMCastRange reads.
        NetAddrContainer globalNetAddrContainer = getGlobalNetAddrContainer();
        saveContainerRanges(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR, globalNetAddrContainer.getOwnerid(), ipRanges);
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setBonjourSingle(BonjourJson bonjourJson) {
        // Cache is invalidated first so the bitmask below is read from storage rather than from a
        // cached copy.
        aamGlobalPropDao.invalidateCache();
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        // Sets or clears one bit per listed service and leaves all other bits unchanged. For
        // example, a mask of 0 with service code 2 enabled becomes 4.
        int dnsAdv = aamGlobalProp.getDnsadv();
        for (NetEDnsService s : bonjourJson.getServiceAdv()) {
            dnsAdv = setService(dnsAdv, s.getCode(), bonjourJson.getBonjourEnabled());
        }
        aamGlobalProp.setDnsadv(dnsAdv);
        aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setBonjourGlobal(BonjourJson bonjourJson) {
        aamGlobalPropDao.invalidateCache();
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        if (bonjourJson.getBonjourEnabled()!= null) {
            // Replaces the whole mask with 128 or 0, dropping any per-service bits. A null flag
            // leaves the mask untouched.
            aamGlobalProp.setDnsadv(Boolean.TRUE.equals(bonjourJson.getBonjourEnabled()) ? 128 : 0);
        }
        // The instance name is copied from the private leader site only when that site has a name;
        // the site is fetched twice.
        if (aamSiteDao.getPrivateLeaderSite().getName() != null) {
            aamGlobalProp.setDnsinstance(aamSiteDao.getPrivateLeaderSite().getName());
        }
        aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
    }

    @Override
    public BonjourJson getBonjourGlobal() {
        aamGlobalPropDao.invalidateCache();
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        BonjourJson bonjourJson = new BonjourJson();

        // Enabled only when the mask equals 128 exactly. For example, 128 with service bit 2 also
        // set gives 132, which reads as disabled.
        bonjourJson.setBonjourEnabled(aamGlobalProp.getDnsadv() == 128);

        List<NetEDnsService> serviceList = new ArrayList<>();
        // Lists every enum service whose code is the position of a set bit in the mask.
        for (NetEDnsService s : NetEDnsService.values()) {
            if (isEnabled(aamGlobalProp.getDnsadv(), s.getCode())) {
                serviceList.add(s);
            }
        }

        bonjourJson.setServiceAdv(serviceList);
        bonjourJson.setInstanceName(aamGlobalProp.getDnsinstance());

        return bonjourJson;
    }

    @Override
    public HttpProxyJson getWebAccess() {
        // Maps the single web proxy record field by field; the TLS minimum protocol is exposed as
        // its enum form.
        NetWebProxy netWebProxy = netWebProxyDao.getOne();
        HttpProxyJson httpProxyJson = new HttpProxyJson();

        httpProxyJson.setHttpsEnabled(netWebProxy.getTlsenable());
        httpProxyJson.setHttpEnabled(netWebProxy.getTcpenable());
        httpProxyJson.setHttpsPort(netWebProxy.getTlsport());
        httpProxyJson.setHttpPort(netWebProxy.getTcpport());
        httpProxyJson.setTlsMinProtocol(netWebProxy.getTlsminprotocolEnum());
        httpProxyJson.setTlsCertId(netWebProxy.getTlscertid());
        return httpProxyJson;
    }

    /**
     * Partial merge: null request fields keep the stored values. A port is copied only when its
     * protocol is enabled after the enable flag has been applied. For example, a request that
     * disables HTTP and gives port 8080 keeps the old HTTP port.
     */
    BiConsumer<NetWebProxy, HttpProxyJson> toWebProxyJson = (netWebProxy, httpProxyJson) -> {
        if (httpProxyJson.getHttpEnabled() != null) {
            netWebProxy.setTcpenable(httpProxyJson.getHttpEnabled());
        }
        if (Boolean.TRUE.equals(netWebProxy.getTcpenable()) && httpProxyJson.getHttpPort() != null) {
            netWebProxy.setTcpport(httpProxyJson.getHttpPort());
        }
        if (httpProxyJson.getHttpsEnabled() != null) {
            netWebProxy.setTlsenable(httpProxyJson.getHttpsEnabled());
        }
        if (Boolean.TRUE.equals(netWebProxy.getTlsenable()) && httpProxyJson.getHttpsPort() != null) {
            netWebProxy.setTlsport(httpProxyJson.getHttpsPort());
        }
        if (httpProxyJson.getTlsCertId() != null) {
            netWebProxy.setTlscertid(httpProxyJson.getTlsCertId());
        }

        if (httpProxyJson.getTlsMinProtocol() != null) {
            // Stored as the enum's code, matching getTlsminprotocolEnum on read.
            netWebProxy.setTlsminprotocol(httpProxyJson.getTlsMinProtocol().getCode());
        }
    };

    @Override
    public void updateWebAccess(HttpProxyJson httpProxyJson) {
        // Load, merge, save, then refresh the used-port bookkeeping. The refresh comes after the
        // update so it sees the new ports.
        NetWebProxy netWebProxy = netWebProxyDao.getOne();
        toWebProxyJson.accept(netWebProxy, httpProxyJson);
        netWebProxyDao.update(netWebProxy);
        netIpPortStatService.updateUsedPorts();
    }

    @Override
    public List<NetInterfaceAddrTypeJson> getNetInterfaceAddrTypes() {
        List<NetInterfaceAddrType> addrTypeList = netInterfaceAddrTypeDao.loadAll();
        return addrTypeList.stream().map(item -> new NetInterfaceAddrTypeJson(item.getId(), item.getName(), item.getImplicit(), item.getTypeEnum())).toList();
    }

    @Override
    public void setPortRange(PortRangeJson range) {
        // A single PORT range is stored as base text plus an inclusive size. For example, ports
        // 5000 to 5009 give base "5000" and size 10.
        NetAddrRange netAddrRange = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
        netAddrRange.setBase(range.getStartPort().toString());

        netAddrRange.setSize(range.getEndPort() - range.getStartPort() + 1);
        netAddrRangeDao.save(netAddrRange);
    }

    @Override
    public PortRangeJson getPortRange() {
        NetAddrRange range = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
        // Reverses setPortRange. Base "5000" with size 10 gives end 5009, and a non-numeric base
        // throws NumberFormatException.
        Integer startPort = Integer.parseInt(range.getBase());
        Integer endPort = startPort + range.getSize() - 1;
        return new PortRangeJson(Integer.parseInt(range.getBase()), endPort);
    }

    private boolean isEnabled(int dnsAdv, int position) {
        // Tests the bit at the given position. For example, dnsAdv 5 (binary 101) at position 2
        // gives true, and at position 1 gives false.
        return ((dnsAdv >> position) & 1) == 1;
    }

    /**
     * Clears the bit, then ORs in the new value. For example, dnsAdv 7, position 1, disabled: the
     * mask is 2, 7 & ~2 is 5, and 5 | 0 is 5.
     */
    private int setService(int dnsAdv, int position, boolean serviceEnabled) {
        int bit = serviceEnabled ? 1 : 0;
        int mask = 1 << position;
        return (dnsAdv & ~mask) | (bit << position);
    }

    private NetAddrContainer getGlobalNetAddrContainer() {
        // The multicast container is owned by the private leader site's property record under the
        // multicast owner type; getMCastRange and setMCastRange both use it.
        AamSite globalSite = aamSiteDao.getPrivateLeaderSite();
        NetAddrContainer globalNetAddrContainer = netAddrContainerDao.getNetAddrContainer(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR.getCode(), globalSite.getAamProp().getId());
        return globalNetAddrContainer;
    }

    /**
     * Delegates to GlobalSettingsIFServiceUtil, passing this service's container and range DAOs.
     */
    public void saveContainerRanges(NetEAddrContainerOwnerType ownerType, Integer ownerId, List<IPRange> ipRanges) {
        GlobalSettingsIFServiceUtil.saveContainerRanges(ownerType, ownerId, ipRanges, netAddrContainerDao, netAddrRangeDao);
    }

}
