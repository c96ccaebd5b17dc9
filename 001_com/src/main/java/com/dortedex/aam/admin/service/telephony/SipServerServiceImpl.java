/*
 * Manages SIP server (SIP stack proxy) records: it lists and reads them as SipServerJson, and it
 * creates, updates and deletes the rows that make up one server. One integer ties the rows
 * together. The port id returned by sipIntermediateService.createPort serves as the virtual
 * address key for the stack config, RTP port, codecs, crypto suites and interface bind, and as the
 * owner id of the digest realm. Create and update check each enabled transport port against the
 * used-port list, and each write that completes calls updateUsedPorts last, so later checks see
 * the new ports.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;
import com.dortedex.aam.admin.db.model.sub.CctPorts;
import com.dortedex.aam.admin.db.model.sub.MediaRtpCodec;
import com.dortedex.aam.admin.db.model.sub.MediaRtpCrypto;
import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceBind;
import com.dortedex.aam.admin.db.model.sub.PsPortInfo;
import com.dortedex.aam.admin.db.model.sub.PsVirtAddr;
import com.dortedex.aam.admin.db.model.sub.SecDigestRealms;
import com.dortedex.aam.admin.db.model.sub.SipStackCfg;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.MediaRtpCryptoDAO;
import com.dortedex.aam.admin.orm.dao.NetIfaceBindDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrTypeDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPropertiesDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpCodecDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsPortInfoDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao2;
import com.dortedex.aam.admin.orm.dao.telephony.SecDigestRealmDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.NetIpPortStatService;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.MediaBRtpPortFlags;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceBindType;
import cz.nn.netspeaker.common.gen.enums.PsPortProtocolStackId;
import cz.nn.netspeaker.common.gen.enums.PsPortStateAttr;
import cz.nn.netspeaker.common.gen.enums.SdpECryptoSuite;
import cz.nn.netspeaker.common.gen.enums.SdpERtpCodec;
import cz.nn.netspeaker.common.gen.enums.SecERealmOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipStackECfgType;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(
    readOnly = true
)
@Service
@Slf4j
public class SipServerServiceImpl implements SipServerService {

    /**
     * Stored on each new RTP port as its long-term glitch value.
     */
    private static final int DEFAULT_LONG_TERM_GLITCH = 30000;
    /**
     * Router created or fetched by name after the port exists, with the flag set to true.
     */
    private static final String SIP_ROUTER_NAME = "sipRouter";
    /**
     * Router whose id is passed to createPort, so the new SIP port belongs to it.
     */
    private static final String VOIP_ROUTER_NAME = "pagingRouter";
    // IP protocol numbers used when checking for used ports
    private static final int IP_TCP = 6;
    private static final int IP_UDP = 17;
    /**
     * Same codec names as the keys of CODECS_TO_DEFAULT_PT. createSipServer adds these four codecs
     * with matching payload types: 0, 8, 9 and 11.
     */
    public static final List<String> SUPPORTED_AAM_AUDIO_CODECS = List.of("PCMU", "PCMA", "G722", "L16_MONO");
    public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();
    /**
     * Allowed call duration range in seconds, inclusive. updateSipServer multiplies by 1000 before
     * storing, so the largest stored value is 3600000 ms, well inside int range.
     */
    public static final int CALL_DURATION_MIN = 0;
    public static final int CALL_DURATION_MAX = 3600;

    /**
     * Maps supported audio codec names to their default RTP payload types.
     */
    static {
        CODECS_TO_DEFAULT_PT.put("PCMU", 0);

        CODECS_TO_DEFAULT_PT.put("PCMA", 8);

        CODECS_TO_DEFAULT_PT.put("G722", 9);

        CODECS_TO_DEFAULT_PT.put("L16_MONO", 11);
    }

    /**
     * All collaborators are constructor-injected and final; the class holds no mutable state, so
     * calls share only the database.
     */
    private final CctPortDao cctPortDao;
    private final PsVirtAddrDao2 psVirtAddrDao;
    private final CctPropertiesDao cctPropertiesDao;
    private final CctRouterService cctRouterService;
    private final SecDigestRealmDao secDigestRealmDao;
    private final MediaRtpPortDao mediaRtpPortDao;
    private final MediaRtpCodecDao mediaRtpCodecDao;
    private final NetIpPortStatService ipPortStatService;
    private final SipStackCfgDao sipStackCfgDao;
    private final PsPortInfoDao psPortInfoDao;
    private final VirtualPortInterfaceService virtualPortInterfaceService;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final NetIfaceBindDao netInterfaceBindDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final MediaRtpCryptoDAO mediaRtpCryptoDAO;
    private final SipIntermediateService sipIntermediateService;
    private final NetIpPortStatService netIpPortStatService;


    /**
     * Both ipPortStatService and netIpPortStatService take a NetIpPortStatService. The first is
     * used to refresh the used-port list after writes; the second is read in validatePort.
     */
    public SipServerServiceImpl(PsVirtAddrDao2 psVirtAddrDao, CctPortDao cctPortDao, NetIfaceBindDao netInterfaceBindDao,
                                CctPropertiesDao cctPropertiesDao, CctRouterService cctRouterService, SecDigestRealmDao secDigestRealmDao,
                                MediaRtpPortDao mediaRtpPortDao, VirtualPortInterfaceService virtualPortInterfaceService,
                                MediaRtpCodecDao mediaRtpCodecDao, NetInterfaceAddrTypeDao netInterfaceAddrTypeDao,
                                SipStackCfgDao sipStackCfgDao, SipStackUsersDao sipStackUsersDao, PsPortInfoDao psPortInfoDao,
                                MediaRtpCryptoDAO mediaRtpCryptoDAO, NetIpPortStatService ipPortStatService,
                                SipIntermediateService sipIntermediateService, NetIpPortStatService netIpPortStatService) {
        this.psVirtAddrDao = psVirtAddrDao;
        this.cctPortDao = cctPortDao;
        this.netInterfaceBindDao = netInterfaceBindDao;
        this.cctPropertiesDao = cctPropertiesDao;
        this.cctRouterService = cctRouterService;
        this.secDigestRealmDao = secDigestRealmDao;
        this.mediaRtpPortDao = mediaRtpPortDao;
        this.virtualPortInterfaceService = virtualPortInterfaceService;
        this.mediaRtpCodecDao = mediaRtpCodecDao;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.sipStackCfgDao = sipStackCfgDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.psPortInfoDao = psPortInfoDao;
        this.mediaRtpCryptoDAO = mediaRtpCryptoDAO;
        this.ipPortStatService = ipPortStatService;
        this.sipIntermediateService = sipIntermediateService;
        this.netIpPortStatService = netIpPortStatService;
    }

    /**
     * @return list of all SIP servers.
     */
    @Override
    public List<SipServerJson> listSipServers() {
        // Only PROXY-type stack configs count as SIP servers. Each config carries its PsVirtAddr,
        // whose virtaddr becomes the server id.
        List<SipStackCfg> sipStackCfgs = sipStackCfgDao.loadMany(SipStackECfgType.PROXY);
        List<SipServerJson> sipServers = new ArrayList<>();
        sipStackCfgs.forEach(sipStackCfg -> {
            PsVirtAddr psVirtAddr = sipStackCfg.getPsVirtAddr();
            // A server with no port-info row gets a null status rather than an error.
            Optional<PsPortInfo> psPortInfoOpt = psPortInfoDao.loadByVirtaddr(psVirtAddr.getVirtaddr());
            PsPortStateAttr status = psPortInfoOpt.map(PsPortInfo::getStateattrEnum).orElse(null);
            SipServerJson sipServer = new SipServerJson();
            sipServer.setId(psVirtAddr.getVirtaddr());
            sipServer.setName(psVirtAddr.getName());
            sipServer.setDomain(sipStackCfg.getLocaldomainname());
            sipServer.setAuthRequired(sipStackCfg.getAuthrequired());
            sipServer.setTcpEnabled(sipStackCfg.getTcpEnable());
            sipServer.setTcpPort(sipStackCfg.getTcpPort());
            sipServer.setUdpEnabled(sipStackCfg.getUdpEnable());
            sipServer.setUdpPort(sipStackCfg.getUdpPort());
            sipServer.setTlsEnabled(sipStackCfg.getTlsEnable());
            sipServer.setTlsPort(sipStackCfg.getTlsPort());
            // The stored SRTP mode is a numeric code; EnumAUtil turns it back into
            // SwESdpSecurityMode for the JSON.
            sipServer.setSrtpMode(EnumAUtil.getEnum(SwESdpSecurityMode.class, sipStackCfg.getSdpSrtpmode()));
            sipServer.setTlsCertid(sipStackCfg.getTlsCertid());
            sipServer.setRegistrarMinExpiry(sipStackCfg.getRegistrarMinexpiry());
            sipServer.setRegistrarMaxExpiry(sipStackCfg.getRegistrarMaxexpiry());
            sipServer.setStatus(status);
            // activeTout is kept in milliseconds and reported in whole seconds, so 120000 becomes
            // 120 and 1500 truncates to 1.
            sipServer.setCallDuration(sipStackCfg.getActiveTout() / 1000);
            sipServers.add(sipServer);
        });
        log.info("All SIP servers: {}", sipServers);
        return sipServers;
    }

    /**
     * Get SIP server details from DB
     *
     * @param id SIP server ID
     * @return SIP server JSON.
     */
    @Override
    public SipServerJson getSipServer(int id) {
        log.info("SIP server ID: {}", id);
        // All three lookups use the same id, because the virtual address, stack config port and
        // port info share the port id chosen at creation.
        PsVirtAddr psVirtAddr = psVirtAddrDao.loadPsVirt(id);
        SipStackCfg sipStackCfg = sipStackCfgDao.load(id);
        Optional<PsPortInfo> psPortInfoOpt = psPortInfoDao.loadByVirtaddr(id);
        PsPortStateAttr status = psPortInfoOpt.map(PsPortInfo::getStateattrEnum).orElse(null);
        SipServerJson sipServerJson = new SipServerJson();
        sipServerJson.setId(psVirtAddr.getVirtaddr());
        sipServerJson.setName(psVirtAddr.getName());
        sipServerJson.setDomain(sipStackCfg.getLocaldomainname());
        sipServerJson.setAuthRequired(sipStackCfg.getAuthrequired());
        sipServerJson.setTcpEnabled(sipStackCfg.getTcpEnable());
        sipServerJson.setTcpPort(sipStackCfg.getTcpPort());
        sipServerJson.setUdpEnabled(sipStackCfg.getUdpEnable());
        sipServerJson.setUdpPort(sipStackCfg.getUdpPort());
        sipServerJson.setTlsEnabled(sipStackCfg.getTlsEnable());
        sipServerJson.setTlsPort(sipStackCfg.getTlsPort());
        sipServerJson.setSrtpMode(EnumAUtil.getEnum(SwESdpSecurityMode.class, sipStackCfg.getSdpSrtpmode()));
        sipServerJson.setTlsCertid(sipStackCfg.getTlsCertid());
        sipServerJson.setRegistrarMinExpiry(sipStackCfg.getRegistrarMinexpiry());
        sipServerJson.setRegistrarMaxExpiry(sipStackCfg.getRegistrarMaxexpiry());
        sipServerJson.setStatus(status);
        // Same mapping as listSipServers, including millisecond-to-second truncation and a null
        // status when no port-info row exists.
        sipServerJson.setCallDuration(sipStackCfg.getActiveTout() / 1000);
        log.info("SIP server: {}", sipServerJson);
        return sipServerJson;
    }

    /**
     * Creates SIP server DB records and routers: pagingRouter and sipRouter
     *
     * @param sipServerJson Parameters to create new SIP server
     * @return created SIP server ID
     */
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    @Override
    public int createSipServer(SipServerJson sipServerJson) {
        log.info("Parameters to create SIP server: {}", sipServerJson);
        // Name and domain are required. The domain also becomes part of the realm name
        // "registrar@<domain>" in createSipStackCfg.
        Validate.notEmpty(sipServerJson.getName(), "name");
        Validate.notEmpty(sipServerJson.getDomain(), "domain");
        // Checked up front so equal TCP and TLS ports are rejected before any row is written.
        validateTcpTlsPort(sipServerJson);

        // The router id feeds createPort. The returned portId is the key for every row created
        // below and is the value this method returns.
        Integer voipRouterId = cctRouterService.createOrGetRouterByName(VOIP_ROUTER_NAME, false);
        Integer portId = sipIntermediateService.createPort(sipServerJson.getName(), PsPortProtocolStackId.SIP_STACK.getCode(),
            voipRouterId);
        // The bind and the RTP port must exist for the new port before the stack config and codecs
        // are added.
        createNetInterfaceBind(portId);
        createMediaRtpPort(portId);

        //create SIP main router
        cctRouterService.createOrGetRouterByName(SIP_ROUTER_NAME, true);

        // isDirtyField separates "sent as false" from "not sent". An omitted authRequired defaults
        // to true and an omitted srtpMode to ENABLE; transport flags are taken as given.
        createSipStackCfg(portId, sipServerJson.getDomain(), sipServerJson.isDirtyField(SipServerJson.Fields.authRequired)
                ? sipServerJson.isAuthRequired() : true, sipServerJson.isTcpEnabled(),
            sipServerJson.getTcpPort(), sipServerJson.isUdpEnabled(), sipServerJson.getUdpPort(), sipServerJson.isTlsEnabled(),
            sipServerJson.getTlsPort(), sipServerJson.isDirtyField(SipServerJson.Fields.srtpMode)
                ? sipServerJson.getSrtpMode() : SwESdpSecurityMode.ENABLE, sipServerJson.getTlsCertid());

        // Priorities descend from 100, so L16_MONO is preferred and PCMU comes last. Each payload
        // type equals the codec's entry in CODECS_TO_DEFAULT_PT.
        addCodec(portId, SdpERtpCodec.L16_MONO,100, 11);
        addCodec(portId, SdpERtpCodec.G722,99, 9);
        addCodec(portId, SdpERtpCodec.PCMA,98, 8);
        addCodec(portId, SdpERtpCodec.PCMU,97, 0);

        // The returned value is not kept here; the call is made only for the new port id.
        virtualPortInterfaceService.getRtpInterface(portId);
        // Two default SRTP crypto suites are stored per server, the 80-bit tag suite ranked above
        // the 32-bit one.
        List<MediaRtpCrypto> cryptos = prepareDefaultMediaRtpCryptos(portId);
        cryptos.forEach(mediaRtpCryptoDAO::store);
        // Refreshes the used-port list so the ports just stored count as taken for the next
        // validation.
        ipPortStatService.updateUsedPorts();
        log.info("ID of created SIP server: {}", portId);
        return portId;
    }

    /**
     * Delete SIP server with provided ID.
     *
     * @param id of SIP server.
     */
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    @Override
    public void deleteSipServer(int id) {
        log.info("ID of SIP server to delete: {}", id);
        // Clients and trunks go first through sipIntermediateService, so their own cleanup runs
        // while the server's config still exists.
        deleteSipStackUsers(id);
        // The config is loaded to read its realm id before deleteByPort removes the row that holds
        // it.
        SipStackCfg sipStackCfg = sipStackCfgDao.load(id);
        secDigestRealmDao.delete(sipStackCfg.getRealmid());
        sipStackCfgDao.deleteByPort(id);
        // The circuit port and its properties go after the stack config; the virtual address is
        // removed last.
        deleteCctPort(id);
        psVirtAddrDao.deleteByVirtaddr(id);
        ipPortStatService.updateUsedPorts();
    }


    /**
     * Deletes the properties record linked to the circuit port when the port exists. The delete by
     * id runs even when it does not.
     */
    private void deleteCctPort(int id) {
        Optional<CctPorts> portOpt = cctPortDao.loadById(id);
        portOpt.ifPresent(cctPorts -> cctPropertiesDao.delete(cctPorts.getPropertiesid()));
        cctPortDao.delete(id);
    }

    private void deleteSipStackUsers(int id) {
        List<SipStackUsers> users = sipStackUsersDao.loadByVirtaddr(id);
        // AOR users are treated as clients and ACCOUNT users as trunks. Users of any other type
        // are not deleted here.
        users.stream().filter(u -> u.getTypeEnum() == SipStackEUserType.AOR).forEach(u -> sipIntermediateService.deleteClient(id, u.getId()));
        users.stream().filter(u -> u.getTypeEnum() == SipStackEUserType.ACCOUNT).forEach(u -> sipIntermediateService.deleteTrunk(id, u.getId()));
    }

    /**
     * Update SIP server with provided ID
     *
     * @param id   of SIP server
     * @param sipServerJson server JSON with update parameters
     */
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    @Override
    public void updateSipServer(int id, SipServerJson sipServerJson) {
        log.info("SIP server with ID={} update parameters: {}", id, sipServerJson);
        // Name and domain are required on every update, even though domain is applied only when
        // marked dirty below.
        Validate.notEmpty(sipServerJson.getName(), "name");
        Validate.notEmpty(sipServerJson.getDomain(), "domain");

        // The name is saved at once through psVirtAddrDao, separately from the stack config saved
        // at the end.
        PsVirtAddr psVirtAddr = psVirtAddrDao.loadPsVirt(id);
        psVirtAddr.setName(sipServerJson.getName());
        psVirtAddrDao.save(psVirtAddr);

        SipStackCfg sipStackCfg = sipStackCfgDao.load(id);
        // Fields marked dirty are applied, so a field the caller did not send keeps its stored
        // value.
        if (sipServerJson.isDirtyField(SipServerJson.Fields.domain)) {
            sipStackCfg.setLocaldomainname(sipServerJson.getDomain());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.authRequired)) {
            sipStackCfg.setAuthrequired(sipServerJson.isAuthRequired());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.tcpEnabled)) {
            // Enabling a transport that was stored as off checks the port from this request, or
            // else the stored or default port, because the stored port was not in use while the
            // transport was off.
            if (sipServerJson.isTcpEnabled() && Boolean.FALSE.equals(sipStackCfg.getTcpEnable())) {
                Integer tcpPort = requestedOrStoredPort(sipServerJson.getTcpPort(), sipStackCfg.getTcpPort(), 5060);
                validatePort(tcpPort, IP_TCP, SipServerJson.Fields.tcpPort.name());
                sipStackCfg.setTcpPort(tcpPort);
            }
            sipStackCfg.setTcpEnable(sipServerJson.isTcpEnabled());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.tcpPort)) {
            // getSipServer reloads the persisted row, so the comparison is against the stored
            // port. The port is validated only when it changes, because this server's own
            // unchanged port is already in the used-port list and would be rejected. For example,
            // stored 5060 and requested 5060 skips the check; requested 5070 runs it.
            Integer storedTcpPort = getSipServer(id).getTcpPort();
            if (storedTcpPort == null || storedTcpPort.intValue() != sipServerJson.getTcpPort().intValue()) {
                validatePort(sipServerJson.getTcpPort(), IP_TCP, SipServerJson.Fields.tcpPort.name());
            }
            sipStackCfg.setTcpPort(sipServerJson.getTcpPort());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.udpEnabled)) {
            // UDP follows the TCP rules but checks against protocol 17. A UDP port may share its
            // number with a TCP port because validatePort matches number and protocol together.
            if (sipServerJson.isUdpEnabled() && Boolean.FALSE.equals(sipStackCfg.getUdpEnable())) {
                Integer udpPort = requestedOrStoredPort(sipServerJson.getUdpPort(), sipStackCfg.getUdpPort(), 5060);
                validatePort(udpPort, IP_UDP, SipServerJson.Fields.udpPort.name());
                sipStackCfg.setUdpPort(udpPort);
            }
            sipStackCfg.setUdpEnable(sipServerJson.isUdpEnabled());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.udpPort)) {
            Integer storedUdpPort = getSipServer(id).getUdpPort();
            if (storedUdpPort == null || storedUdpPort.intValue() != sipServerJson.getUdpPort().intValue()) {
                validatePort(sipServerJson.getUdpPort(), IP_UDP, SipServerJson.Fields.udpPort.name());
            }
            sipStackCfg.setUdpPort(sipServerJson.getUdpPort());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.tlsEnabled)) {
            // TLS runs over TCP, so its port is checked against protocol 6 and defaults to 5061,
            // not 5060.
            if (sipServerJson.isTlsEnabled() && Boolean.FALSE.equals(sipStackCfg.getTlsEnable())) {
                Integer tlsPort = requestedOrStoredPort(sipServerJson.getTlsPort(), sipStackCfg.getTlsPort(), 5061);
                validatePort(tlsPort, IP_TCP, SipServerJson.Fields.tlsPort.name());
                sipStackCfg.setTlsPort(tlsPort);
            }
            sipStackCfg.setTlsEnable(sipServerJson.isTlsEnabled());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.tlsPort)) {
            Integer storedTlsPort = getSipServer(id).getTlsPort();
            if (storedTlsPort == null || storedTlsPort.intValue() != sipServerJson.getTlsPort().intValue()) {
                validatePort(sipServerJson.getTlsPort(), IP_TCP, SipServerJson.Fields.tlsPort.name());
            }
            sipStackCfg.setTlsPort(sipServerJson.getTlsPort());
        }
        // The equal-port check runs only when both TCP and TLS ports are sent in this request,
        // non-null.
        if (sipServerJson.isDirtyField(SipServerJson.Fields.tcpPort) && sipServerJson.isDirtyField(SipServerJson.Fields.tlsPort) && sipServerJson.getTlsPort() != null
            && sipServerJson.getTcpPort() != null) {
            validateTcpTlsPort(sipServerJson);
        }
        // SRTP mode, registrar expiries and call duration are applied whenever non-null, without a
        // dirty check, so they cannot be cleared to null. tlsCertid uses the dirty flag and can be
        // set to null.
        if (sipServerJson.getSrtpMode() != null) {
            sipStackCfg.setSdpSrtpmode(sipServerJson.getSrtpMode().getCode());
        }
        if (sipServerJson.isDirtyField(SipServerJson.Fields.tlsCertid)) {
            sipStackCfg.setTlsCertid(sipServerJson.getTlsCertid());
        }
        if (sipServerJson.getRegistrarMinExpiry() != null) {
            sipStackCfg.setRegistrarMinexpiry(sipServerJson.getRegistrarMinExpiry());
        }
        if (sipServerJson.getRegistrarMaxExpiry() != null) {
            sipStackCfg.setRegistrarMaxexpiry(sipServerJson.getRegistrarMaxExpiry());
        }
        if (sipServerJson.getCallDuration() != null) {
            // A duration outside 0 to 3600 seconds is rejected with 422 and the value and bounds
            // as message arguments. For example, 4000 fails, and 90 is stored as 90000 ms.
            if (sipServerJson.getCallDuration() < CALL_DURATION_MIN || sipServerJson.getCallDuration() > CALL_DURATION_MAX) {
                AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.VALUE_OUT_OF_RANGE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[]{sipServerJson.getCallDuration(), CALL_DURATION_MIN, CALL_DURATION_MAX});
                throw new AxisErrorException(axisErrorResponse);
            }
            sipStackCfg.setActiveTout(sipServerJson.getCallDuration() * 1000);
        }
        // All stack config changes are written in this one save, after every check above has
        // passed.
        sipStackCfgDao.save(sipStackCfg);
        ipPortStatService.updateUsedPorts();
        log.info("SIP server updated: {}", sipStackCfg);
    }

    /**
     * Built in priority order, 100 then 99; the caller stores each entry.
     */
    private List<MediaRtpCrypto> prepareDefaultMediaRtpCryptos(Integer virtaddr) {
        MediaRtpCrypto crypto1 = new MediaRtpCrypto();
        crypto1.setVirtaddr(virtaddr);
        crypto1.setPriority(100);
        crypto1.setSuite(SdpECryptoSuite.AES_CM_128_HMAC_SHA1_80.getCode());

        MediaRtpCrypto crypto2 = new MediaRtpCrypto();
        crypto2.setVirtaddr(virtaddr);
        crypto2.setPriority(99);
        crypto2.setSuite(SdpECryptoSuite.AES_CM_128_HMAC_SHA1_32.getCode());
        List<MediaRtpCrypto> result = new ArrayList<>();
        result.add(crypto1);
        result.add(crypto2);
        return result;
    }

    private void createNetInterfaceBind(int portId) {
        // Binds the new SIP stack object to the PAGING interface address type.
        NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.PAGING);
        NetInterfaceBind netInterfaceBind = new NetInterfaceBind();
        netInterfaceBind.setObjecttype(NetEInterfaceBindType.SIP_STACK.getCode());
        Integer addrTypeId = netInterfaceAddrType.getId();
        netInterfaceBind.setAddrtypeid(addrTypeId);
        netInterfaceBind.setObjectid(portId);
        netInterfaceBindDao.saveNetInterfaceBind(netInterfaceBind);
    }

    private void createMediaRtpPort(int virtaddr) {
        MediaRtpPort mediaRtpPort = new MediaRtpPort();
        // The two flag codes are added together into one flags value.
        mediaRtpPort.setFlags(MediaBRtpPortFlags.FULL_TRANSCODING.getCode() + MediaBRtpPortFlags.SYMM_SEND.getCode());
        mediaRtpPort.setVirtaddr(virtaddr);
        mediaRtpPort.setLongtermglitch(DEFAULT_LONG_TERM_GLITCH);
        mediaRtpPortDao.saveRtpPort(mediaRtpPort);
    }

    /**
     * Creates the realm first so its id can be stored on the config. A disabled transport gets no
     * port set and no port check.
     */
    private void createSipStackCfg(Integer portId, String domain, boolean authRequired, boolean tcpEnable, Integer tcpPort,
                                   boolean udpEnable, Integer udpPort, boolean tlsEnable, Integer tlsPort,
                                   SwESdpSecurityMode srtpMode, Integer tlsCertid) {
        SipStackCfg sipStackCfg = new SipStackCfg();
        Integer realmId = createRealm("registrar@" + domain, portId);
        sipStackCfg.setRealmid(realmId);
        sipStackCfg.setTypeEnum(SipStackECfgType.PROXY);
        sipStackCfg.setPort(portId);
        sipStackCfg.setLocaldomainname(domain);
        sipStackCfg.setAuthrequired(authRequired);
        sipStackCfg.setTcpEnable(tcpEnable);
        if (tcpEnable) {
            if (tcpPort == null) {
                // A missing port falls back to 5060 for TCP and UDP, and 5061 for TLS. TCP and UDP
                // can both use 5060 because the check is per protocol.
                tcpPort = 5060;
            }
            validatePort(tcpPort, IP_TCP, SipServerJson.Fields.tcpPort.name());
            sipStackCfg.setTcpPort(tcpPort);
        }
        sipStackCfg.setUdpEnable(udpEnable);
        if (udpEnable) {
            if (udpPort == null) {
                udpPort = 5060;
            }
            validatePort(udpPort, IP_UDP, SipServerJson.Fields.udpPort.name());
            sipStackCfg.setUdpPort(udpPort);
        }
        sipStackCfg.setTlsEnable(tlsEnable);
        if (tlsEnable) {
            if (tlsPort == null) {
                tlsPort = 5061;
            }
            validatePort(tlsPort, IP_TCP, SipServerJson.Fields.tlsPort.name());
            sipStackCfg.setTlsPort(tlsPort);
        }
        sipStackCfg.setSdpSrtpmode(srtpMode.getCode());
        sipStackCfg.setTlsCertid(tlsCertid);
        // New servers get registrar max expiry 180 and TLS peer verify 0. Min expiry is not set
        // here.
        sipStackCfg.setRegistrarMaxexpiry(180);
        sipStackCfg.setTlsPeerverify(0);
        // Stored with type PROXY, so listSipServers picks it up.
        sipStackCfgDao.save(sipStackCfg);
    }

    /**
     * The realm is owned by the SIP stack port. The id returned is the one read from the realm
     * object after saveRealm, and it becomes the config's realm id.
     */
    private Integer createRealm(String name, Integer portId) {
        SecDigestRealms realm = new SecDigestRealms();
        realm.setRealm(name);
        realm.setOwnerId(portId);
        realm.setOwnerType(SecERealmOwnerType.SIP_STACK_PORT.getCode());
        secDigestRealmDao.saveRealm(realm);
        return realm.getId();
    }

    /**
     * priority and payloadType are stored as given. Callers pass the codec's usual payload type,
     * for example PCMA with 8.
     */
    private void addCodec(int virtaddr, SdpERtpCodec typeCodec, int priority, int payloadType) {
        MediaRtpCodec codecPers = new MediaRtpCodec();
        codecPers.setCodec(typeCodec.getCode());
        codecPers.setPriority(priority);
        codecPers.setPayloadtype(payloadType);
        codecPers.setVirtaddr(virtaddr);
        mediaRtpCodecDao.save(codecPers);
    }

    /**
     * Passes only when the number lies in 1 to 65535 and no used port has both the same number and
     * the same protocol. For example, TCP 5060 already in use throws, while UDP 5060 passes if
     * only TCP uses it. A failure reports keyName as the invalid field.
     */
    private void validatePort(int portToUpdate, int protocolNum, String keyName) {
        if (netIpPortStatService.getUsedPorts().stream()
                .noneMatch(
                    ipPort -> ipPort.getPort() == portToUpdate && ipPort.getProtocol() == protocolNum) && portToUpdate > 0
            && portToUpdate < 65536) {
            return;
        }
        throw AxisErrorException.reportInvalidValue(keyName);
    }

    /**
     * TCP and TLS both listen over TCP, so the same number would clash. Either port being null
     * skips the check, so 5060 and 5060 fails but 5060 and null passes.
     */
    private void validateTcpTlsPort(SipServerJson sipServerJson) {
        if (sipServerJson.getTlsPort() != null && sipServerJson.getTcpPort() != null
            && sipServerJson.getTlsPort().intValue() == sipServerJson.getTcpPort().intValue()) {
            throw AxisErrorException.reportInvalidValue("invalid port, TCP and TLS has to have different port number");
        }
    }

    /**
     * Returns the requested port, else the stored port, else the default port.
     */
    private Integer requestedOrStoredPort(Integer requested, Integer stored, int defaultPort) {
        // For example, requested null and stored 5070 gives 5070, and both null gives the default
        // passed in.
        if (requested != null) {
            return requested;
        }
        return stored != null ? stored : defaultPort;
    }
}
