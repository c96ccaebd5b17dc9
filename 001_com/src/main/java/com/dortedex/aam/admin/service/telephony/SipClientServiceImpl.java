/*
 * Manages clients of a SIP server: each client is a SIP stack user of type AOR whose port field
 * holds the server id, linked to a call-control user, a call-control station and a security user
 * that holds its login and digest hashes. Reads load the stack users with their stations and turn
 * them into SipServerClientJson through clientToJson. Create, update and delete run in write
 * transactions retried on SaveException. updateClient may delete and re-create a client through
 * the lazily injected proxy of this same bean, so the caller can get back a new id.
 */
package com.dortedex.aam.admin.service.telephony;

import static com.dortedex.aam.admin.util.JsonNullableUtils.valueOrNull;
import static cz.nn.common.encrypt.EncryptUtils.getDigestHash;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.common.spring.web.error.Validate.notEmpty;
import static cz.nn.common.spring.web.validation.Verify.noConflict;
import static cz.nn.netspeaker.common.gen.enums.SipStackEKeepAliveMode.NONE;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.db.model.base.SecUsersBase;
import com.dortedex.aam.admin.db.model.base.SipStackUsersBase;
import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.SipStackRegistrarDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctStationDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;

import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.security.dao.UserManageDaoImpl;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.netspeaker.common.gen.enums.CcESc;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.exception.SaveException;

import javax.annotation.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.openapitools.jackson.nullable.JsonNullable;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional(readOnly = true)
public class SipClientServiceImpl implements SipClientService {

    /**
     * Calls made through this field instead of through this go through the Spring proxy, so the
     * transaction and retry settings of createClient and deleteClient apply when updateClient
     * calls them.
     */
    @Resource
    @Lazy
    // Lazy to resolve cyclical dependency loop between SipClientServiceImpl and SipClientService
    private SipClientServiceImpl sipClientService;

    /**
     * Group in which createClient places the call-control user of each new client.
     */
    private static final String SIP_GROUP_NAME = "sipPort";

    /**
     * Maps codec names to their static RTP payload type numbers.
     */
    public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();

    static {
        CODECS_TO_DEFAULT_PT.put("PCMU", 0);
        CODECS_TO_DEFAULT_PT.put("PCMA", 8);
        CODECS_TO_DEFAULT_PT.put("G722", 9);
        CODECS_TO_DEFAULT_PT.put("L16", 11);
    }

    private final CctUserService cctUserService;

    private final CctUserDao cctUserDao;

    private final CctStationDao cctStationDao;

    private final SipStackUsersDao sipStackUsersDao;

    private final SecUsersDao secUsersDao;

    private final UserManageDaoImpl userManageDao;

    private final SipIntermediateService sipIntermediateService;

    private final SipStackCfgDao sipStackCfgDao;

    private final SipStackRegistrarDao sipStackRegistrarDao;

    public SipClientServiceImpl(final CctUserDao cctUserDao,
                                final CctUserService cctUserService,
                                final CctStationDao cctStationDao,
                                final SipStackUsersDao sipStackUsersDao,
                                final SecUsersDao secUsersDao,
                                final UserManageDaoImpl userManageDao,
                                final SipIntermediateService sipIntermediateService,
                                final SipStackCfgDao sipStackCfgDao,
                                final SipStackRegistrarDao sipStackRegistrarDao) {
        this.cctUserDao = cctUserDao;
        this.cctUserService = cctUserService;
        this.cctStationDao = cctStationDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.secUsersDao = secUsersDao;
        this.userManageDao = userManageDao;
        this.sipIntermediateService = sipIntermediateService;
        this.sipStackCfgDao = sipStackCfgDao;
        this.sipStackRegistrarDao = sipStackRegistrarDao;
    }

    @Override
    public List<SipServerClientJson> listClients(final int serverId) {
        // Only AOR-type stack users of the server are clients; other types loaded for the same
        // server are dropped before conversion.
        final List<SipStackUsers> sipStackUsers = sipStackUsersDao.loadWithStations(serverId);
        final List<SipServerClientJson> clients = sipStackUsers.stream()
                .filter(ssu -> ssu.getTypeEnum() == SipStackEUserType.AOR)
                .map(this::clientToJson)
                .toList();

        log.info("Clients of SIP server with ID={}: {}", serverId, clients);

        return clients;
    }

    @Override
    public SipServerClientJson getClient(final int serverId, final int clientId) {
        final SipStackUsers sipStackUsers = sipStackUsersDao.loadWithStationsById(clientId);
        // The client must belong to the requested server, which the stack user records in its port
        // field, and must be of AOR type; a failed check is raised through noConflict.
        noConflict(sipStackUsers.getPort().equals(serverId),
                "Client {} does not belong to SIP server {}", clientId, serverId);
        noConflict(sipStackUsers.getTypeEnum() == SipStackEUserType.AOR,
                "Object {} is not a SIP server client", clientId);

        if (sipStackUsers.getPort().equals(serverId) && sipStackUsers.getTypeEnum() == SipStackEUserType.AOR) {
            log.info("Client with ID={} of SIP server with ID={}: {}", clientId, serverId, sipStackUsers);

            return clientToJson(sipStackUsers);
        } else {
            throw new IllegalStateException("SIP server " + serverId + " does not have client " + clientId);
        }
    }

    @Override
    @Transactional
    @Retryable(
            value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public int createClient(final int serverId, final SipServerClientJson clientJson) {
        log.info("Parameters to create client of SIP server with ID={}: {}", serverId, clientJson);

        final boolean loginPresent = clientJson.getLogin().isPresent();
        final boolean passwordPresent = clientJson.getPassword().isPresent();
        // Login and password go together: giving only one is a conflict, and giving neither passes
        // null for both to createSecUser below.
        noConflict(loginPresent == passwordPresent,
                "Either both login and password, or neither of them must be present.");
        notEmpty(valueOrNull(clientJson.getName()), "name");
        notEmpty(valueOrNull(clientJson.getUserId()), "userId");

        // A login already taken by a SIP authentication account is rejected with 409 before
        // anything is saved.
        if (clientJson.getLogin().isPresent()
                && secUsersDao.checkSipLoginExists(clientJson.getLogin().get(), null)) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    GeneralExceptionCodes.SIP_AUTH_ID_TAKEN,
                    HttpStatus.CONFLICT.value(), clientJson.getLogin()));
        }

        // The stack user is saved first because its generated id is needed as the station's owner
        // terminal, for the security user and as the return value.
        final SipStackUsers sipStackUser = new SipStackUsers();
        sipStackUser.setTypeEnum(SipStackEUserType.AOR);
        sipStackUser.setDescr(valueOrNull(clientJson.getName()));
        sipStackUser.setUserinfo(valueOrNull(clientJson.getUserId()));
        sipStackUser.setPort(serverId);
        // The disabled flag is read with get(), so the request must carry it.
        sipStackUser.setDisabled(clientJson.getDisabled().get());
        sipStackUser.setKeepaliveModeEnum(NONE);
        sipStackUsersDao.save(sipStackUser);

        // The call-control user is created in the sipPort group under the client's name and user
        // id; the id it returns links the station below.
        final Integer userId = cctUserService.createCctUserInGroup(serverId, clientJson.getName().get(),
                clientJson.getUserId().get(), SIP_GROUP_NAME);

        final CctStations cctStation = new CctStations();
        cctStation.setName(valueOrNull(clientJson.getName()));
        cctStation.setStationclass(CcESc.SIP.getCode());
        cctStation.setUserid(userId);
        cctStation.setOwnerPortid(serverId);
        cctStation.setOwnerTerminalid(sipStackUser.getId());
        cctStationDao.saveCctStation(cctStation);

        log.info("SIP client \"{}\" created.", cctStation.getName());

        // Runs last, with null login and password when the request had neither.
        sipIntermediateService.createSecUser(serverId, sipStackUser.getId(),
                valueOrNull(clientJson.getLogin()), valueOrNull(clientJson.getPassword()));

        return sipStackUser.getId();
    }

    @Override
    @Transactional
    @Retryable(
            value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public int updateClient(final int serverId, final int clientId, final SipServerClientJson clientJson) {
        log.info("Parameters to update client with ID={} of SIP server with ID={}: {}", clientId, serverId, clientJson);

        // Same ownership and type checks as getClient, done before any field of the request is
        // read.
        final SipStackUsers sipStackUsers = sipStackUsersDao.loadWithStationsById(clientId);
        noConflict(sipStackUsers.getPort().equals(serverId),
                "Client {} does not belong to SIP server {}", clientId, serverId);
        noConflict(sipStackUsers.getTypeEnum() == SipStackEUserType.AOR,
                "Object {} is not a SIP server client", clientId);

        final boolean loginPresent = clientJson.getLogin().isPresent();
        final boolean passwordPresent = clientJson.getPassword().isPresent();
        noConflict(loginPresent == passwordPresent,
                "Either both login and password, or neither of them must be present.");
        notEmpty(valueOrNull(clientJson.getName()), "name");
        notEmpty(valueOrNull(clientJson.getUserId()), "userId");

        // Without a security user, one is created from the request and attached to the stack user.
        // Otherwise its login is replaced when given, and new digest hashes are prepared from the
        // password only when it is non-blank, so a blank password keeps the stored hashes.
        SecUsers secUser = sipStackUsers.getSecUser();
        List<SecUsersDigestHash> userHashes = null;
        if (secUser == null) {
            final Integer secUserId = sipIntermediateService.createSecUser(serverId, clientId,
                    valueOrNull(clientJson.getLogin()), valueOrNull(clientJson.getPassword()));
            secUser = secUsersDao.getSecUser(secUserId);
            sipStackUsers.setSecUser(secUser);
        } else {
            if (clientJson.getLogin().isPresent()) {
                secUser.setLogin(clientJson.getLogin().get());
            }
            if (clientJson.getPassword().isPresent() && !clientJson.getPassword().get().isBlank()) {
                final String realm = sipIntermediateService.findRealm(serverId);
                getDigestHash(valueOrNull(clientJson.getLogin()),
                        realm, valueOrNull(clientJson.getPassword()));
                userHashes = sipIntermediateService
                        .prepareHashes(valueOrNull(clientJson.getPassword()), secUser);
            }
            // The security user is saved even when nothing changed; hashes are stored only after
            // it, one by one through the user management DAO.
            secUsersDao.saveSecUser(secUser);
            if (userHashes != null && !userHashes.isEmpty()) {
                userHashes.forEach(userManageDao::saveDigestHash);
            }
        }

        final CctStations cctStation = sipStackUsers.getCctStation();
        // A client without a station skips the call-control update. A present name also copies the
        // user id into the station contact info, and a present user id also copies the name into
        // the station name, so each branch reads the other field as well.
        if (cctStation != null) {
            final Integer cctUserId = cctStation.getUserid();
            final CctUsers cctUser = cctUserDao.loadById(cctUserId);

            if (clientJson.getName().isPresent()) {
                cctUser.setName(clientJson.getName().get());
                cctStation.setContactPinfo(clientJson.getUserId().get());
            }

            if (clientJson.getUserId().isPresent()) {
                cctUser.setInternalnumber(clientJson.getUserId().get());
                cctStation.setName(valueOrNull(clientJson.getName()));
            }

            cctUserDao.saveCctUser(cctUser);
            cctStationDao.saveCctStation(cctStation);
        }

        int newClientId = sipStackUsers.getId();

        // When credentials are given and the user id differs from the stored one, the client is
        // deleted and created again, and the new id is returned: stored user id 100 with request
        // user id 200 and a login gives a new client. With no credentials, or with the same user
        // id, the stack user is patched in place and keeps its id.
        if (!(!clientJson.getLogin().isPresent() && !clientJson.getPassword().isPresent())
                && !clientJson.getUserId().get().equals(sipStackUsers.getUserinfo())) {
            // Carries the stored disabled flag into the request, because createClient reads it
            // with get().
            if (!clientJson.getDisabled().isPresent()) {
                clientJson.setDisabled(JsonNullable.of(sipStackUsers.isDisabled()));
            }
            // Both calls go through the proxy field so their annotations take effect; with default
            // propagation they join the current transaction.
            sipClientService.deleteClient(serverId, clientId);
            newClientId = sipClientService.createClient(serverId, clientJson);
        } else {
            if (clientJson.getUserId().isPresent()) {
                sipStackUsers.setUserinfo(clientJson.getUserId().get());
            }
            if (clientJson.getName().isPresent()) {
                sipStackUsers.setDescr(clientJson.getName().get());
            }
            if (clientJson.getDisabled().isPresent()) {
                sipStackUsers.setDisabled(clientJson.getDisabled().get());
            }
            sipStackUsersDao.save(sipStackUsers);
            log.info("SIP client updated: {}", sipStackUsers);
        }

        return newClientId;
    }

    @Override
    @Transactional
    @Retryable(
            value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void deleteClient(final int serverId, final int clientId) {
        // Removal is delegated to the intermediate service; the same retry settings as create
        // apply.
        sipIntermediateService.deleteClient(serverId, clientId);
    }

    @Override
    public Map<String, List<String>> listUserIds() {
        // userIds holds the user ids of the stack users the DAO returns as clients; authIds holds
        // the logins of security users owned by SIP stack users, without null or blank ones. Both
        // lists sit under fixed keys in an immutable map.
        final List<String> userIds = sipStackUsersDao.loadClients().stream()
                .map(SipStackUsersBase::getUserinfo)
                .toList();
        log.info("SIP stack users info: {}", userIds);

        final List<String> authIds = secUsersDao.getSecUsersByOwnerType(SecEUserOwnerType.SIP_STACK_USER.getCode())
                .stream()
                .map(SecUsersBase::getLogin)
                .filter(login -> login != null && !login.isBlank())
                .toList();
        log.info("SIP stack authentication IDs: {}", authIds);

        return Map.of("userIds", userIds, "authIds", authIds);
    }

    // --- Private ---------------------------------------------------------------------------------------------------

    private SipServerClientJson clientToJson(final SipStackUsers sipTerminal) {
        // A registration whose transport is UDP or -1 is hidden when the server's stack
        // configuration does not have UDP enabled, by clearing the registrar on the entity itself.
        // The registrar looked up here only serves this check, and any failure of the lookup is
        // ignored, leaving the entity's registrar as it was.
        final SipServerClientJson clientJson = new SipServerClientJson();
        try {
            SipStackRegistrar sipStackRegistrar = sipStackRegistrarDao.loadByUserId(sipTerminal.getId());
            if ((sipStackRegistrar.getUriTransport().equals(SipEMsgTransport.UDP.getCode()) ||
                    sipStackRegistrar.getUriTransport().equals(-1)) &&
                    !Boolean.TRUE.equals(sipStackCfgDao.load(sipTerminal.getPort()).getUdpEnable())) {
                sipTerminal.setSipStackRegistrar(null);
            }
        } catch (Exception e) {
            // ignored
        }
        // Registered info reads as the registrar's IP address, then ", " with the agent name, then
        // ", MAC(...)" with the MAC; each of the last two parts is left out when its value is
        // null.
        if (sipTerminal.getSipStackRegistrar() != null) {
            SipStackRegistrar registrar = sipTerminal.getSipStackRegistrar();
            String hexMacString = registrar.getUaMac() == null ? "" : ", MAC(" + registrar.getUaMac() + ")";
            String userAgent = registrar.getUaName() == null ? "" : ", " + registrar.getUaName();
            clientJson.setRegisteredInfo(registrar.getUriIpaddr() + userAgent + hexMacString);
        }
        clientJson.setId(sipTerminal.getId());
        clientJson.setUserId(JsonNullable.of(sipTerminal.getUserinfo()));
        // Login and name are only filled when a security user or station is linked, and otherwise
        // stay as the constructor left them.
        if (sipTerminal.getSecUser() != null) {
            clientJson.setLogin(JsonNullable.of(sipTerminal.getSecUser().getLogin()));
        }
        if (sipTerminal.getCctStation() != null) {
            clientJson.setName(JsonNullable.of(sipTerminal.getCctStation().getName()));
        }
        clientJson.setDisabled(JsonNullable.of(sipTerminal.isDisabled()));
        return clientJson;
    }

}
