/*
 * Publishes the server time to the clock topic once a minute, apart from the table-event path: it
 * lists no tables, has an empty processNotify and never treats two items as similar. The bean
 * exists only outside the test profile and only when websocket.PgListener.allowed is present and
 * not false, because matchIfMissing is left at its default.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.LocalDateTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.util.TimeUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Profile("!test")
@Component
@ConditionalOnProperty(prefix = "websocket.PgListener", name = "allowed")
public class ClockNotificationProducer extends BaseProducer<LocalDateTimeJson> {

    private static final String TOPIC = "/topic/clock";

    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_ADMIN};

    public ClockNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry) {
        super(notificationSender, simpUserRegistry);
    }

    public void documentThis(JsonRpcNotificationLocalDateTimeJson notification) {
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {

    }

    @Override
    public List<String> getTables() {
        return Collections.emptyList();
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
    protected boolean isSimilarEvent(NotificationItem<LocalDateTimeJson> ev1, NotificationItem<LocalDateTimeJson> ev2) {
        return false;
    }

    /**
     * The cron fields are second, minute, hour, day, month and weekday, so this runs at second
     * zero of every minute. The message goes straight to the sender with method update and the
     * bare time as params, not as a list of notification items like the type documentThis takes.
     */
    @Scheduled(cron = "0 * * * * ?")
    public void fireClockNotification() {
        log.debug("Firing clock notification");
        JsonRpcNotification<LocalDateTimeJson> timeNotif = new JsonRpcNotification<>();
        timeNotif.setParams(TimeUtil.getServerTime());
        timeNotif.setMethod("update");
        this.sender.sendMessage(timeNotif, getTopic());

    }

    protected static class JsonRpcNotificationLocalDateTimeJson extends JsonRpcNotification<List<NotificationItem<LocalDateTimeJson>>> {
    }

}
