/*
 * Sends download status as UPDATED notifications on /topic/report, for AAM_ADMIN. Its table list
 * is empty, so PgListener never passes database events to it. isSimilarEvent returns true for any
 * pair.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatusJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@ConditionalOnProperty(prefix = "ReportNotificationProducer", name = "allowed"
        , matchIfMissing = true)
public class ReportNotificationProducer extends BaseProducer<DownloadStatusJson> {
    private static final String TOPIC = "/topic/report";

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

    public ReportNotificationProducer(NotificationSender notificationSender
            , SimpUserRegistry simpUserRegistry) {
        super(notificationSender, simpUserRegistry);
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Every event becomes exactly one UPDATED notification carrying whatever the parse
        // returns.
        DownloadStatusJson downloadStatusJson = NotificationUtil.parseProperties(apiEvent, DownloadStatusJson.class);
        notify(downloadStatusJson, WsActionType.UPDATED);
    }

    @Override
    public List<String> getTables() {
        // Empty list: no table name matches, so PgListener's table filter never selects this
        // producer.
        return List.of();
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
    protected boolean isSimilarEvent(NotificationItem<DownloadStatusJson> ev1, NotificationItem<DownloadStatusJson> ev2) {
        // Any two report items count as similar, whatever their content.
        return true;
    }

    /**
     * Concrete subclass that fixes the generic payload type to a list of download status items.
     */
    protected static class JsonRpcNotificationDownloadStatusJson
            extends JsonRpcNotification<List<NotificationItem<DownloadStatusJson>>> {
    }

    // exposes the notification model type in the public API
    public void documentThis(JsonRpcNotificationDownloadStatusJson jsonRpcNotificationDownloadStatusJson) {
    }
}
