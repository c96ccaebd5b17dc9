/*
 * Builds the JSON view of one trunk from its sip_stack_users row, its security user and the
 * registration state read by account id. The service runs in a read-only transaction and writes
 * nothing. Ownership and type are checked before any field is copied.
 */
package com.dortedex.aam.admin.service.telephony;

import static cz.nn.common.spring.web.validation.Verify.noConflict;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackNetifAccountStateDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;

import cz.nn.netspeaker.common.gen.enums.SipStackEKeepAliveMode;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the trunk row and the registration status the engine writes per node.
 */
@Slf4j
@Service
@Transactional(readOnly = true)
public class SipTrunkServiceImpl implements SipTrunkService {

    private final SipStackUsersDao sipStackUsersDao;

    private final SipStackNetifAccountStateDao accountStateDao;

    public SipTrunkServiceImpl(SipStackUsersDao sipStackUsersDao, SipStackNetifAccountStateDao accountStateDao) {
        this.sipStackUsersDao = sipStackUsersDao;
        this.accountStateDao = accountStateDao;
    }

    /**
     * The password is never returned.
     */
    @Override
    public SipServerTrunkJson getTrunk(int serverId, int trunkId) {
        SipStackUsers trunk = sipStackUsersDao.loadWithStationsById(trunkId);
        // A trunk with no port counts as not belonging to the server, which gives a conflict, the
        // same as a trunk of another server.
        noConflict(trunk.getPort() != null && trunk.getPort() == serverId,
                "Trunk {} does not belong to SIP server {}", trunkId, serverId);
        // A row of another user type, such as an AOR client, is refused here even when it belongs
        // to the server.
        noConflict(trunk.getTypeEnum() == SipStackEUserType.ACCOUNT, "Object {} is not a SIP server trunk", trunkId);

        SipServerTrunkJson json = new SipServerTrunkJson();
        json.setId(trunk.getId());
        json.setName(trunk.getDescr());
        json.setRemoteUserId(trunk.getUserinfo());
        json.setDefaultAccount(trunk.isAccountDefault());
        json.setRegistration(trunk.isRegistrationEnable());
        json.setProxyTransport(trunk.getProxysrvTransportEnum());
        json.setRegistrarTransport(trunk.getRegistrarsrvTransportEnum());
        // Authentication is reported as on exactly when a security user is linked, and the login
        // is copied only in that case, so the JSON login stays unset otherwise.
        json.setAuthentication(trunk.getSecUser() != null);
        if (trunk.getSecUser() != null) {
            json.setLogin(trunk.getSecUser().getLogin());
        }
        // A null keepalive mode and the NONE mode both give false; any other stored mode gives
        // true.
        json.setConnectionKeepaliveFlag(trunk.getKeepaliveMode() != null
                && trunk.getKeepaliveMode() != SipStackEKeepAliveMode.NONE.getCode());
        json.setDisabled(trunk.isDisabled());
        // The registration state comes from the account state rows by trunk id, not from the trunk
        // row itself.
        json.setRegStatus(accountStateDao.getAccountRegStateByAccountId(trunkId));
        // The JSON is logged as a whole; it carries the login but no password field is ever set.
        log.info("Trunk {} of SIP server {}: {}", trunkId, serverId, json);
        return json;
    }
}
