/*
 * Creates and removes the telephony rows that join SIP servers to audio sources: virtual ports
 * with their router ports, telephony users, router numbers, stations and security users with
 * digest hashes, and it keeps a server's RTP codec list. Each create method saves a row before
 * reading its id, because that id keys the next row. Deletion checks ownership and type first,
 * then removes rows from the station outwards and the SIP user last. Codec changes validate the
 * whole request before deleting anything, so a refused request leaves the stored codecs untouched.
 */
package com.dortedex.aam.admin.service.telephony;

import static cz.nn.common.spring.web.validation.Verify.noConflict;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.db.model.sub.CctPorts;
import com.dortedex.aam.admin.db.model.sub.CctProperties;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.MediaRtpCodec;
import com.dortedex.aam.admin.db.model.sub.PsVirtAddr;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPropertiesDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctStationDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpCodecDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao2;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.netspeaker.common.gen.enums.SdpERtpCodec;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs in the caller's transaction.
 */
@Slf4j
@Service
@Transactional
public class SipIntermediateServiceImpl implements SipIntermediateService {

    /**
     * The router of the SIP server ports, which also holds the paging numbers.
     */
    static final String PAGING_ROUTER_NAME = "pagingRouter";

    /**
     * Priority of the first codec set; the next ones get one less each.
     */
    private static final int CODEC_TOP_PRIORITY = 100;

    /**
     * DAO for the ps_virt_addr port rows; a port's virtaddr is the id shared by its CctPorts row
     * and returned to callers.
     */
    private final PsVirtAddrDao2 psVirtAddrDao;

    private final CctPortDao cctPortDao;

    private final CctUserDao cctUserDao;

    private final CctRouterNumberDao cctRouterNumberDao;

    private final CctStationDao cctStationDao;

    /**
     * Finds or creates routers by name; used here only for the paging router.
     */
    private final CctRouterService cctRouterService;

    private final CctPropertiesDao cctPropertiesDao;

    private final SipStackUsersDao sipStackUsersDao;

    private final SipStackCfgDao sipStackCfgDao;

    private final SecUsersDao secUsersDao;

    private final UserManageDao userManageDao;

    private final MediaRtpCodecDao mediaRtpCodecDao;

    public SipIntermediateServiceImpl(PsVirtAddrDao2 psVirtAddrDao, CctPortDao cctPortDao, CctUserDao cctUserDao,
                                      CctRouterNumberDao cctRouterNumberDao, CctStationDao cctStationDao,
                                      CctRouterService cctRouterService, CctPropertiesDao cctPropertiesDao,
                                      SipStackUsersDao sipStackUsersDao, SipStackCfgDao sipStackCfgDao,
                                      SecUsersDao secUsersDao, UserManageDao userManageDao,
                                      MediaRtpCodecDao mediaRtpCodecDao) {
        this.psVirtAddrDao = psVirtAddrDao;
        this.cctPortDao = cctPortDao;
        this.cctUserDao = cctUserDao;
        this.cctRouterNumberDao = cctRouterNumberDao;
        this.cctStationDao = cctStationDao;
        this.cctRouterService = cctRouterService;
        this.cctPropertiesDao = cctPropertiesDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.sipStackCfgDao = sipStackCfgDao;
        this.secUsersDao = secUsersDao;
        this.userManageDao = userManageDao;
        this.mediaRtpCodecDao = mediaRtpCodecDao;
    }

    @Override
    public PortRouterUserNumber createPagingVoipPort(String name, String phoneNumber) {
        // An existing router of that name is reused, so every paging port and paging number ends
        // up in the same router.
        Integer routerId = cctRouterService.createOrGetRouterByName(PAGING_ROUTER_NAME, false);

        PsVirtAddr port = new PsVirtAddr();
        port.setName(name);
        // The port is saved before its virtaddr is read, because that id becomes the id of the
        // CctPorts row in the paging router.
        psVirtAddrDao.save(port);
        CctPorts cctPort = new CctPorts();
        cctPort.setId(port.getVirtaddr());
        cctPort.setRouterid(routerId);
        cctPortDao.save(cctPort);

        CctUsers user = new CctUsers();
        user.setName(name);
        user.setInternalnumber(phoneNumber);
        // The user is saved before the number, whose destination id is this user's id.
        cctUserDao.saveCctUser(user);

        CctRoutersNumber number = new CctRoutersNumber();
        number.setRouterid(routerId);
        // The phone number serves twice, as the user's internal number and as the router prefix,
        // so dialling it in the paging router reaches this user.
        number.setPrefixnum(phoneNumber);
        number.setDestType(CcEDestType.USER.getCode());
        number.setDestId(user.getId());
        cctRouterNumberDao.saveCctRouterNumber(number);

        CctStations station = new CctStations();
        station.setName(name);
        station.setUserid(user.getId());
        // The station ties the user to the new port through the port's virtaddr.
        station.setOwnerPortid(port.getVirtaddr());
        cctStationDao.saveCctStation(station);

        log.info("Paging port {} created for number {} (user {})", port.getVirtaddr(), phoneNumber, user.getId());
        // The router id is the shared paging router, the same for every paging port created here.
        return new PortRouterUserNumber(port.getVirtaddr(), routerId, user.getId(), number.getId());
    }

    @Override
    public Integer createPort(String name, int protocolStackId, Integer routerId) {
        PsVirtAddr port = new PsVirtAddr();
        port.setName(name);
        port.setProtocolstackid(protocolStackId);
        // The properties row is saved next so its id can be stored on the CctPorts row below; the
        // port's virtaddr is both the CctPorts id and the return value.
        psVirtAddrDao.save(port);

        CctProperties properties = new CctProperties();
        properties.setName(name);
        cctPropertiesDao.save(properties);

        CctPorts cctPort = new CctPorts();
        cctPort.setId(port.getVirtaddr());
        cctPort.setRouterid(routerId);
        cctPort.setPropertiesid(properties.getId());
        cctPortDao.save(cctPort);
        log.info("Port {} \"{}\" created in router {}", port.getVirtaddr(), name, routerId);
        return port.getVirtaddr();
    }

    @Override
    public Integer createSecUser(int serverId, Integer sipUserId, String login, String password) {
        SecUsers secUser = new SecUsers();
        secUser.setLogin(login);
        secUser.setOwnerTypeEnum(SecEUserOwnerType.SIP_STACK_USER);
        secUser.setOwnerId(sipUserId);
        // The security user is saved before hashing because prepareHashes finds the port through
        // this user's id.
        secUsersDao.saveSecUser(secUser);
        // Without both a login and a password no digest hash is written, so a user with a null
        // login gets only the security user row.
        if (login != null && password != null) {
            prepareHashes(password, secUser).forEach(userManageDao::saveDigestHash);
        }
        log.info("Security user {} of SIP user {} (server {}) created", secUser.getId(), sipUserId, serverId);
        return secUser.getId();
    }

    /**
     * Throws NoRecordException when the server does not exist; null when it has no realm.
     */
    @Override
    public String findRealm(int serverId) {
        Integer realmId = sipStackCfgDao.load(serverId).getRealmid();
        SecDigestRealms realm = realmId == null ? null : userManageDao.getRealm(realmId);
        return realm == null ? null : realm.getRealm();
    }

    /**
     * A user of no SIP server gets no hashes.
     */
    @Override
    public List<SecUsersDigestHash> prepareHashes(String password, SecUsers secUser) {
        List<SecUsersDigestHash> hashes = new ArrayList<>();
        // The port comes from the security user's id, which must already be saved; no port means
        // an empty list.
        Integer portId = userManageDao.getPortForUser(secUser.getId());
        if (portId == null) {
            return hashes;
        }
        // One hash per realm of the port; each is the stored record for that user and realm with
        // its hash overwritten, and nothing is saved here.
        for (SecDigestRealms realm : userManageDao.getDigestRealmsForPort(portId)) {
            SecUsersDigestHash hash = userManageDao.getDigestHashRecord(secUser.getId(), realm.getId());
            hash.setHash(EncryptUtils.getDigestHash(secUser.getLogin(), realm.getRealm(), password));
            hashes.add(hash);
        }
        return hashes;
    }

    @Override
    public void deleteClient(int serverId, Integer clientId) {
        deleteSipUser(serverId, clientId, SipStackEUserType.AOR);
    }

    @Override
    public void deleteTrunk(int serverId, Integer trunkId) {
        deleteSipUser(serverId, trunkId, SipStackEUserType.ACCOUNT);
    }

    @Override
    public MediaRtpCodecsJson getCodecs(int serverId, List<String> supportedCodecs) {
        MediaRtpCodecsJson json = new MediaRtpCodecsJson();
        // Stored codes that map to no SdpERtpCodec, or to a codec outside supportedCodecs, are
        // dropped; the rest keep the order the DAO returns and are given by enum name.
        json.setCodecs(mediaRtpCodecDao.loadByVirtaddr(serverId).stream()
                .map(codec -> EnumAUtil.getEnum(SdpERtpCodec.class, codec.getCodec()))
                .filter(codec -> codec != null && supportedCodecs.contains(codec.name()))
                .map(SdpERtpCodec::name)
                .toList());
        return json;
    }

    /**
     * An empty list or a codec outside the supported ones is refused with 400; a codec named twice
     * counts once. Payload types are the codecs' default ones.
     */
    @Override
    public void setCodecs(int serverId, MediaRtpCodecsJson codecs, List<String> supportedCodecs) {
        // The loaded row is not used; the call only checks that the server exists, failing as
        // described for findRealm.
        sipStackCfgDao.load(serverId);
        Validate.notEmptyList(codecs.getCodecs(), "codecs");
        // Every name is checked before anything is deleted, so a single unsupported name refuses
        // the request with the stored codecs unchanged.
        for (String name : codecs.getCodecs()) {
            if (!supportedCodecs.contains(name)) {
                throw AxisErrorException.reportInvalidValue("codecs", "codec " + name + " is not one of " + supportedCodecs);
            }
        }
        // Only stored codecs that are in supportedCodecs are removed; stored codes that map to no
        // enum value or to an unsupported codec stay as they are.
        for (MediaRtpCodec stored : mediaRtpCodecDao.loadByVirtaddr(serverId)) {
            SdpERtpCodec codec = EnumAUtil.getEnum(SdpERtpCodec.class, stored.getCodec());
            if (codec != null && supportedCodecs.contains(codec.name())) {
                mediaRtpCodecDao.delete(stored.getId());
            }
        }
        int priority = CODEC_TOP_PRIORITY;
        // The set drops repeated names and keeps each at its first position, so [PCMA, PCMU, PCMA]
        // gives PCMA priority 100 and PCMU 99.
        for (String name : new LinkedHashSet<>(codecs.getCodecs())) {
            MediaRtpCodec codec = new MediaRtpCodec();
            codec.setVirtaddr(serverId);
            codec.setCodec(SdpERtpCodec.valueOf(name).getCode());
            codec.setPriority(priority--);
            codec.setPayloadtype(SipMediaServiceImpl.CODECS_TO_DEFAULT_PT.get(name));
            mediaRtpCodecDao.save(codec);
        }
    }

    /**
     * 404 when the user does not exist, 409 when it is not of that type on that server.
     */
    private void deleteSipUser(int serverId, Integer sipUserId, SipStackEUserType type) {
        SipStackUsers sipUser = sipStackUsersDao.loadWithStationsById(sipUserId);
        // A user with no port is treated as a conflict as well, like one of another server.
        noConflict(sipUser.getPort() != null && sipUser.getPort() == serverId,
                "SIP user {} does not belong to SIP server {}", sipUserId, serverId);
        noConflict(sipUser.getTypeEnum() == type, "SIP user {} is not of type {}", sipUserId, type);

        // Rows are removed from the station outwards: first the station, then the number that
        // dials its user and the user itself, then the security user, and the SIP user last.
        CctStations station = sipUser.getCctStation();
        if (station != null) {
            cctStationDao.delete(station.getId());
            if (station.getUserid() != null) {
                // Only the single number found for the user is deleted; a user without a number is
                // still deleted.
                CctRoutersNumber number = cctRouterNumberDao.findByUserId(station.getUserid());
                if (number != null) {
                    cctRouterNumberDao.delete(number.getId());
                }
                cctUserDao.delete(station.getUserid());
            }
        }
        if (sipUser.getSecUser() != null) {
            secUsersDao.deleteSecUser(sipUser.getSecUser().getId());
        }
        sipStackUsersDao.delete(sipUserId);
        log.info("SIP user {} ({}) of SIP server {} deleted", sipUserId, type, serverId);
    }
}
