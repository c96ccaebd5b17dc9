/*
 * Reacts to updated aam_maintenance rows and publishes test-tone results on /topic/testtone.
 * processNotify ignores every action but UPDATED and branches on the row's command code. A code 12
 * row is deleted when its state is 0, and all threads waiting on the public static portsMonitor
 * are then woken. A code 13 row is resolved through its sink to a device and sent as a
 * TestToneEvent.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.TestToneEvent;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean unless the property MaintenanceNotificationProducer.allowed is set to
 * false; a missing property counts as enabled.
 */
@Component
@ConditionalOnProperty(prefix = "MaintenanceNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class MaintenanceNotificationProducer extends BaseProducer<TestToneEvent> {
    private static final String TOPIC = "/topic/testtone";

    private static final List<String> TABLES = List.of(
            "aam_maintenance");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

    private final AamMaintenanceDao aamMaintenanceDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevDao aamDevDao;

    /**
     * Lock object for wait/notifyAll; deleteCommand calls notifyAll while holding it, as Java
     * requires, otherwise an IllegalMonitorStateException would be thrown.
     */
    public static final Object portsMonitor = new Object();

    MaintenanceNotificationProducer(NotificationSender notificationSender,
                                    SimpUserRegistry simpUserRegistry,
                                    AamMaintenanceDao aamMaintenanceDao,
                                    AamDevSinkDao aamDevSinkDao,
                                    AamDevDao aamDevDao
                                    ) {
        super(notificationSender, simpUserRegistry);
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDevDao = aamDevDao;
    }

    protected static class JsonRpcNotificationDeviceJson extends JsonRpcNotification<List<NotificationItem<DeviceJson>>> {
    }

    public void documentThis(DeviceDetailNotificationProducer.JsonRpcNotificationDeviceJson notification) {
        // this method is here to generate doc for stomp websocket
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
    protected boolean isSimilarEvent(NotificationItem<TestToneEvent> ev1, NotificationItem<TestToneEvent> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    /**
     * Reports an active subscription in every case, whether or not any client is subscribed to the
     * topic.
     */
    @Override
    public boolean hasActiveSubscription() {
        return true;
    }

    /**
     * Inserts and removals are ignored; only UPDATED events reach the command switch, and any
     * command code other than 12 or 13 just logs an error.
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        AamMaintenance aamMaintenance = NotificationUtil.parseProperties(apiEvent, AamMaintenance.class);
        if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
            switch (aamMaintenance.getCommand()) {
                case 12 -> deleteCommand(aamMaintenance);
                case 13 -> notifyTestTone(aamMaintenance, apiEvent.getAction());
                default -> log.error("Unknown table");
            }
        }
    }

    /**
     * int1 is taken as the sink id, the sink gives the device id, and the device's string id gives
     * the MAC. Status is true only when state is 2, so state 0 or 1 both send false. A state 0 row
     * is deleted before sending, but the event was already filled in, so the delete does not
     * change its content. The action passed in is always UPDATED, since processNotify only calls
     * here for updates.
     */
    private void notifyTestTone(AamMaintenance aamMaintenance, WsActionType wsActionType) {
        TestToneEvent result = new TestToneEvent();
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(aamMaintenance.getInt1());
        AamDev aamDev = aamDevDao.getDevice(aamDevSink.getDevid());
        result.setId(aamMaintenance.getId());
        result.setSinkId(aamMaintenance.getInt1());
        result.setDeviceId(aamDevSink.getDevid());
        result.setDeviceMac(aamDev.getStringid());
        result.setStatus(aamMaintenance.getState().intValue() == 2);

        if (aamMaintenance.getState().intValue() == 0) {
            aamMaintenanceDao.delete(aamMaintenance.getId());
        }

        notify(result, wsActionType);
    }

    /**
     * Only a state 0 row is deleted. The monitor is notified after the delete succeeds, so a
     * NoRecordException from an already deleted row skips the wake-up.
     */
    public void deleteCommand(AamMaintenance aamMaintenance) {
        try {
            if (aamMaintenance.getState().intValue() == 0) {
                aamMaintenanceDao.delete(aamMaintenance.getId());
                synchronized (portsMonitor) {
                    portsMonitor.notifyAll();
                }
            }
        } catch (NoRecordException e) {
            // command already deleted
        }
    }
}
