/*
 * Turns row changes on six device-related tables into full device snapshots published on
 * /topic/devicedetail. processNotify dispatches on the event's table name, and each handler parses
 * the event properties into the matching row type. It then finds the owning device, either from
 * the row's string id or by loading the owning sink or source together with its device. Every path
 * ends in notifyDev, which reads the full device by MAC, converts it with
 * DeviceServiceImpl.CONV_DEV_TO_JSON and hands it to the inherited notify. Rows that no longer
 * exist are skipped by catching NoRecordException or AxisErrorException.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.service.DeviceServiceImpl;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean unless the property DeviceDetailNotificationProducer.allowed is set to
 * false; a missing property counts as enabled.
 */
@Component
@ConditionalOnProperty(prefix = "DeviceDetailNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class DeviceDetailNotificationProducer extends BaseProducer<DeviceJson> {

    private static final String TOPIC = "/topic/devicedetail";

    private static final List<String> TABLES = List.of(
            "aam_zone_sink",
            "aam_dev",
            "aam_dis_dev",
            "aam_prop_source",
            "aam_dev_sink",
            "aam_dev_sink_stat");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

    private final AamDevSinkDao aamDevSinkDao;
    private final AamDisDevDao aamDisDevDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamDevDao aamDevDao;

    DeviceDetailNotificationProducer(NotificationSender notificationSender,
                                     SimpUserRegistry simpUserRegistry,
                                     AamDevSinkDao aamDevSinkDao,
                                     AamDisDevDao aamDisDevDao,
                                     AamDevSourceDao aamDevSourceDao,
                                     AamDevDao aamDevDao) {
        super(notificationSender, simpUserRegistry);
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDisDevDao = aamDisDevDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamDevDao = aamDevDao;
    }

    protected static class JsonRpcNotificationDeviceJson extends JsonRpcNotification<List<NotificationItem<DeviceJson>>> {
    }

    public void documentThis(JsonRpcNotificationDeviceJson notification) {
        // this method is here to generate doc for stomp websocket
    }

    /**
     * The switch must stay in step with TABLES: a table added there without a case here only logs
     * an error and produces no notification.
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_zone_sink" -> processZoneSink(apiEvent);
            case "aam_dev" -> processDev(apiEvent);
            case "aam_dis_dev" -> processDisDev(apiEvent);
            case "aam_prop_source" -> processPropSource(apiEvent);
            case "aam_dev_sink" -> processDevSink(apiEvent);
            case "aam_dev_sink_stat" -> processDevSinkStat(apiEvent);
            default -> log.error("Unknown table");
        }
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
     * Items are matched by device MAC, which notifyDev fills in on every path, including the
     * MAC-only payload sent for a removal.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<DeviceJson> ev1, NotificationItem<DeviceJson> ev2) {
        return ev1.getData().getMac().equals(ev2.getData().getMac());
    }

    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink != null) {
            notifyDevSink(zoneSink.getSinkid());
        }
    }

    /**
     * Only this handler forwards the event's own action, so deleting an aam_dev row yields a
     * REMOVED item; every other table reports its device as UPDATED.
     */
    private void processDev(BaseEvent apiEvent) {
        AamDev device = NotificationUtil.parseProperties(apiEvent, AamDev.class);
        if (device != null) {
            notifyDev(device.getStringid(), apiEvent.getAction());
        }
    }

    /**
     * A change on aam_dis_dev is reported as an update of the device named by the row's string id,
     * even when the row itself was removed.
     */
    private void processDisDev(BaseEvent apiEvent) {
        AamDisDev disDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
        if (disDev != null) {
            notifyDev(disDev.getStringid(), WsActionType.UPDATED);
        }
    }

    /**
     * Maps a property source to its device through getAamDevSourceWithDev; a missing source, or
     * one with no device attached, sends nothing.
     */
    private void processPropSource(BaseEvent apiEvent) {
        AamPropSource aamPropSource = NotificationUtil.parseProperties(apiEvent, AamPropSource.class);
        if (aamPropSource != null) {
            try {
                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSourceWithDev(aamPropSource.getSourceid());
                if (aamDevSource != null && aamDevSource.getAamDev() != null) {
                    notifyDev(aamDevSource.getAamDev().getStringid(), WsActionType.UPDATED);
                }
            } catch (NoRecordException e) {
                //ignore
            }

        }
    }

    /**
     * A removed sink can no longer be reloaded by id, so the device is found through the devid
     * still held in the event's properties and reported as UPDATED. For inserts and updates the
     * sink is reloaded with its device through notifyDevSink.
     */
    private void processDevSink(BaseEvent apiEvent) {
        AamDevSink sink = NotificationUtil.parseProperties(apiEvent, AamDevSink.class);
        if (sink != null) {
            if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
                try {
                    AamDev aamDev = aamDevDao.getDevice(sink.getDevid());
                    notifyDev(aamDev.getStringid(), WsActionType.UPDATED);
                } catch (NoRecordException e) {
                    // ignore
                }
            } else {
                notifyDevSink(sink.getId());
            }
        }
    }

    private void processDevSinkStat(BaseEvent apiEvent) {
        AamDevSinkStat sinkStat = NotificationUtil.parseProperties(apiEvent, AamDevSinkStat.class);
        if (sinkStat != null) {
            notifyDevSink(sinkStat.getSinkid());
        }
    }

    /**
     * Shared by the zone-sink, sink and sink-stat handlers. Example: an aam_dev_sink_stat event
     * with sinkid 7 loads sink 7 with its device and, if a device is attached, passes that
     * device's string id as the MAC to notifyDev with UPDATED.
     */
    private void notifyDevSink(Integer sinkId) {
        AamDevSink aamDevSink;
        try {
            aamDevSink = aamDevSinkDao.getAamDevSinkWithDev(sinkId);
        } catch (NoRecordException e) {
            //device sink was deleted
            return;
        }
        if (aamDevSink.getAamDev() != null) {
            notifyDev(aamDevSink.getAamDev().getStringid(), WsActionType.UPDATED);
        }
    }

    /**
     * For REMOVED the device row is gone, so the payload is a new DeviceJson holding only the MAC.
     * Otherwise the full record is read by MAC and converted, and a lookup that throws
     * AxisErrorException ends the call without sending anything.
     */
    private void notifyDev(String mac, WsActionType action) {
        DeviceJson deviceJson = new DeviceJson();
        if (action.equals(WsActionType.REMOVED)) {
            deviceJson.setMac(mac);
        } else {
            try {
                AamDevAll aamDevAll = aamDisDevDao.getDevice(mac);
                deviceJson = DeviceServiceImpl.CONV_DEV_TO_JSON.apply(aamDevAll);
            } catch (AxisErrorException e) {
                //device doesn't exist
                return;
            }
        }
        notify(deviceJson, action);
    }
}
