/*
 * Publishes SIP trunk state on /topic/siptrunk when a sip_stack_netitf_account_state row changes,
 * and reports AAM_ADMIN through getPermissions. Every event goes to processAccountState, whatever
 * its table. That method treats the event's primary key as a sip_stack_users id, loads that row,
 * and asks SipTrunkService for the trunk by the user's port and id. The loaded trunk is sent with
 * the event's action unchanged.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.telephony.SipTrunkService;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Notification producer pro SIP Server Trunks
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "SipTrunkNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipTrunkNotificationProducer extends BaseProducer<SipServerTrunkJson> {

    private static final String TOPIC = "/topic/siptrunk";
    private static final List<String> TABLES = List.of("sip_stack_netitf_account_state");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};
    private final SipStackUsersDao sipStackUsersDao;

    private final SipTrunkService sipTrunkService;

    public SipTrunkNotificationProducer(NotificationSender sender,
                                        SimpUserRegistry simpUserRegistry,
                                        SipStackUsersDao sipStackUsersDao,
                                        SipTrunkService sipTrunkService) {
        super(sender, simpUserRegistry);
        this.sipStackUsersDao = sipStackUsersDao;
        this.sipTrunkService = sipTrunkService;
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<SipServerTrunkJson> ev1, NotificationItem<SipServerTrunkJson> ev2) {
        // Items are similar when their trunk ids are equal.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // There is no table switch: TABLES holds a single table, so every event reaching here is
        // handled as an account state change.
        processAccountState(apiEvent);
    }

    private void processAccountState(BaseEvent apiEvent) {
        // The account state row's primary key is used directly as the sip_stack_users key; a
        // NoRecordException from load is not caught here and leaves processNotify.
        SipStackUsers trunk = sipStackUsersDao.load(apiEvent.getPrimaryKey());
        SipServerTrunkJson trunkJson = sipTrunkService.getTrunk(trunk.getPort(), trunk.getId());
        // The action is passed on as is, so a REMOVED event still carries the trunk as
        // SipTrunkService returns it, not an id-only payload.
        notify(trunkJson, apiEvent.getAction());
    }

    /**
     * Gives the generic wrapper a concrete class for the message shape, a list of NotificationItem
     * of SipServerTrunkJson; documentThis takes it as its parameter and has an empty body.
     */
    protected static class JsonRpcNotificationSipServerTrunkJson extends JsonRpcNotification<List<NotificationItem<SipServerTrunkJson>>> {
    }

    public void documentThis(JsonRpcNotificationSipServerTrunkJson notification) {
        // this is DTO for documentation
    }
}
