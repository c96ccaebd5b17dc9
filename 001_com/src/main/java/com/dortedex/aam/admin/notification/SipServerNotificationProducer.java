/*
 * Turns database change events for SIP stack users, registrar entries and configuration rows into
 * SIP server notifications on /topic/sipserver, and reports AAM_ADMIN through getPermissions.
 * processNotify picks a handler by table name. Each handler parses the row and finds the port that
 * identifies the server; for registrar entries it loads the user row first to get that port.
 * notifySipServer then loads the current server state, or builds an id-only payload on removal,
 * and hands it to the inherited notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.SipStackCfg;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.telephony.SipServerService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is created unless the property SipServerNotificationProducer.allowed is set to false;
 * when the property is absent the producer is active.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "SipServerNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipServerNotificationProducer extends BaseProducer<SipServerJson> {

    private static final String TOPIC = "/topic/sipserver";
    /**
     * Matches the three cases of processNotify; a table added here without a case there would only
     * reach the "Unknown table" error log.
     */
    private static final List<String> TABLES = List.of("sip_stack_users", "sip_stack_registrar", "sip_stack_cfg");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};
    private final SipStackUsersDao sipStackUsersDao;
    private final SipServerService sipServerService;

    SipServerNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, SipStackUsersDao sipStackUsersDao, SipServerService sipServerService) {
        super(notificationSender, simpUserRegistry);
        this.sipStackUsersDao = sipStackUsersDao;
        this.sipServerService = sipServerService;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<SipServerJson> ev1, NotificationItem<SipServerJson> ev2) {
        // Two items count as similar when their payload ids, the server ports, are equal;
        // notifySipServer sets that id on every payload, so the left side is never null for items
        // built here.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            // Users and registrar changes always report UPDATED for the owning server, even when
            // the row itself was deleted; only sip_stack_cfg passes the event's own action
            // through, so only it can produce REMOVED.
            case "sip_stack_users" -> processSipStackUsers(apiEvent);
            case "sip_stack_registrar" -> processSipStackRegistrar(apiEvent);
            case "sip_stack_cfg" -> processSipStackCfg(apiEvent);
            default -> log.error("Unknown table");
        }
    }

    private void processSipStackUsers(BaseEvent apiEvent) {
        SipStackUsers sipStackUsers = NotificationUtil.parseProperties(apiEvent, SipStackUsers.class);
        // When parseProperties returns null the event is dropped without a notification or log
        // entry.
        if (sipStackUsers != null) {
            notifySipServer(sipStackUsers.getPort(), WsActionType.UPDATED);
        }
    }

    private void processSipStackRegistrar(BaseEvent apiEvent) {
        SipStackRegistrar sipStackRegistrar = NotificationUtil.parseProperties(apiEvent, SipStackRegistrar.class);
        if (sipStackRegistrar != null) {
            try {
                // Registrar rows carry only a user id, so the user row is loaded to find its port;
                // if that row no longer exists, NoRecordException ends handling with nothing sent.
                SipStackUsers sipStackUsers = sipStackUsersDao.load(sipStackRegistrar.getUserid());
                notifySipServer(sipStackUsers.getPort(), WsActionType.UPDATED);
            } catch (NoRecordException e) {
                // user record not found, nothing to notify
            }
        }
    }

    private void processSipStackCfg(BaseEvent apiEvent) {
        SipStackCfg sipStackCfg = NotificationUtil.parseProperties(apiEvent, SipStackCfg.class);
        if (sipStackCfg != null) {
            notifySipServer(sipStackCfg.getPort(), apiEvent.getAction());
        }
    }

    /**
     * id is a port number, and it is used as the SIP server id. A removed server cannot be loaded,
     * so only its id is sent.
     */
    private void notifySipServer(int id, WsActionType action) {
        // Example: deleting a sip_stack_cfg row with port 5060 gives REMOVED, so an empty
        // SipServerJson with id 5060 is sent and the service is not called.
        SipServerJson sipServerJson = action.equals(WsActionType.REMOVED) ? new SipServerJson()
                : sipServerService.getSipServer(id);
        // Set in both branches, so the payload id is always the port, which is what isSimilarEvent
        // compares.
        sipServerJson.setId(id);
        notify(sipServerJson, action);
    }

    /**
     * Gives the generic wrapper a concrete class for the message shape, a list of NotificationItem
     * of SipServerJson; documentThis takes it as its parameter and has an empty body.
     */
    protected static class JsonRpcNotificationSipServerJson extends JsonRpcNotification<List<NotificationItem<SipServerJson>>> {
    }

    public void documentThis(JsonRpcNotificationSipServerJson notification) {
        // this is DTO for documentation
    }
}
