/*
 * Publishes the dashboard hints on /topic/dashboardhints whenever a change is reported on any of
 * the four listed tables. The event itself is never read: each call to processNotify asks
 * AgendaService for a freshly computed hints object and passes it to the inherited notify as an
 * UPDATED item. Subscribers therefore get the whole current hint set every time, and
 * getPermissions names AAM_ADMIN as the required permission.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.DashboardHintJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.AgendaService;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean unless the property DashboardHintsNotificationProducer.allowed is set
 * to false; a missing property counts as enabled.
 */
@Component
@ConditionalOnProperty(prefix = "DashboardHintsNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class DashboardHintsNotificationProducer extends BaseProducer<DashboardHintJson> {

    private static final String TOPIC = "/topic/dashboardhints";

    /**
     * A change to any row in any of these tables leads to the same full reload of hints, whatever
     * the row held.
     */
    private static final List<String> TABLES = List.of(
            "aam_zone",
            "aam_zone_sink",
            "net_interface_addr_assign",
            "aam_dev_source");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

    private final AgendaService agendaService;

    public DashboardHintsNotificationProducer(NotificationSender notificationSender,
                                         SimpUserRegistry simpUserRegistry,
                                         AgendaService agendaService) {
        super(notificationSender, simpUserRegistry);
        this.agendaService = agendaService;
    }

    protected static class JsonRpcNotificationDashboardHintJson extends JsonRpcNotification<List<NotificationItem<DashboardHintJson>>> {
    }

    public void documentThis(JsonRpcNotificationDashboardHintJson notification) {
        // this method is here to generate doc for stomp websocket
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        notifyDashboardHints();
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

    /**
     * Returning true for every pair means no two hint items are ever told apart, which fits
     * because each one carries the complete current state.
     */
    @Override
    public boolean isSimilarEvent(NotificationItem<DashboardHintJson> ev1, NotificationItem<DashboardHintJson> ev2) {
        // no data => always similar
        return true;
    }

    /**
     * The payload is whatever getHints returns at the moment of the event, not the content of the
     * triggering row.
     */
    private void notifyDashboardHints() {
        DashboardHintJson dashboardHintJson = agendaService.getHints();
        notify(dashboardHintJson, WsActionType.UPDATED);
    }
}
