/*
 * Turns database change events on target-related tables into Targets notifications published on
 * /topic/targets. processNotify dispatches on the event's table name. Each handler parses the
 * event's properties, resolves the affected site, zone or device, reloads it through the DAOs when
 * needed, converts it with TargetsService or TargetsUtil, and calls the inherited notify.
 * Zone-related rows funnel into processZone, and device-related rows funnel into processDevice,
 * which can emit one notification per sink. The bean is created unless the TargetsProducer.allowed
 * property is set to false.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.stavshamir.springwolf.asyncapi.scanners.channels.operationdata.annotation.AsyncOperation;
import io.github.stavshamir.springwolf.asyncapi.scanners.channels.operationdata.annotation.AsyncPublisher;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@ConditionalOnProperty(prefix = "TargetsProducer", name = "allowed", matchIfMissing = true)
public class TargetsProducer extends BaseProducer<Targets> {
    /**
     * These are exactly the tables with a case in processNotify; a table added here also needs a
     * case there, or its events only reach the default branch and are logged.
     */
    private final static List<String> TABLES =
            List.of("aam_site", "aam_prop", "aam_zone", "aam_zone_bind", "aam_zone_sink", "aam_dev", "aam_dis_dev", "aam_dev_sink", "aam_dev_sink_stat", "aam_dev_source");

    private final static String TOPIC = "/topic/targets";

    private final static SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_MUTE_API};

    private final TargetsService targetsService;
    private final AamPropDao aamPropDao;
    private final AamSiteDao aamSiteDao;
    private final AamZoneDao aamZoneDao;
    private final AamDevDao aamDevDao;
    private final AamDevSinkDao aamDevSinkDao;

    public TargetsProducer(
            TargetsService targetsService,
            SimpUserRegistry simpUserRegistry,
            NotificationSender notificationSender,
            AamPropDao aamPropDao,
            AamSiteDao aamSiteDao,
            AamZoneDao aamZoneDao,
            AamDevDao aamDevDao,
            AamDevSinkDao aamDevSinkDao
    ) {
        // The notification sender and user registry go only to BaseProducer; this class keeps no
        // reference to them.
        super(notificationSender, simpUserRegistry);

        this.targetsService = targetsService;
        this.aamPropDao = aamPropDao;
        this.aamSiteDao = aamSiteDao;
        this.aamZoneDao = aamZoneDao;
        this.aamDevDao = aamDevDao;
        this.aamDevSinkDao = aamDevSinkDao;
    }


    @AsyncPublisher(
        operation = @AsyncOperation(
            channelName = "endpoint: /api/v1.1/notifications topic: " + TOPIC,
            description = "Operational API websocket sending changed targets data. Endpoint is on the wss://serverIP:443/api/v1.1/notifications. Then you need to subscribe to the topic " + TOPIC + "."
        )
    )
    public void documentThis(JsonRpcNotificationTargets notification) {
        // This method is intentionally empty as it is only used for the documentation.
        // The parameter type is the Java data model representation of the AsyncAPI schema.
    }

    protected static class JsonRpcNotificationTargets extends JsonRpcNotification<List<NotificationItem<Targets>>> {
        // Class used for the documentation
    }


    @Override
    public void processNotify(BaseEvent apiEvent) {
        // aam_dev events skip property parsing and use the primary key directly as the device id,
        // with null sink id and sink type. As a result, every sink of the device is notified and
        // the default-device filter in processDevice never applies.
        switch (apiEvent.getTable()) {
            case "aam_site":
                processSite(apiEvent);
                break;
            case "aam_prop":
                processProp(apiEvent);
                break;
            case "aam_zone":
                processZone(apiEvent);
                break;
            case "aam_zone_bind":
                processZoneBind(apiEvent);
                break;
            case "aam_zone_sink":
                processZoneSink(apiEvent);
                break;
            case "aam_dev":
                processDevice(apiEvent.getPrimaryKey(), null, apiEvent.getAction(), null);
                break;
            case "aam_dis_dev":
                processDisDev(apiEvent);
                break;
            case "aam_dev_source":
                processDeviceSource(apiEvent);
                break;
            case "aam_dev_sink":
                processDeviceSink(apiEvent);
                break;
            case "aam_dev_sink_stat":
                processDeviceSinkStat(apiEvent);
                break;
            default:
                log.error("Unknown table");
                break;
        }
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<Targets> ev1, NotificationItem<Targets> ev2) {
        // Two queued items count as similar when their Targets carry equal ids, whatever their
        // action.
        return ev1.getData().getId().equals(ev2.getData().getId());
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
     * A property row points at its owner through objectid. SITE-typed properties reload the owning
     * site together with its properties. ZONE-typed properties go to processZone(int), and any
     * other type is ignored. Either way the owner is reported as UPDATED, even when the property
     * itself was removed.
     */
    private void processProp(BaseEvent apiEvent) {
        AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        if (prop == null) {
            return;
        }

        if (prop.getNetspkEAamPropType().equals(NetspkEAamPropType.SITE)) {
            AamSite site = aamSiteDao.getAamSiteWithProp(prop.getObjectid());
            if (site == null) {
                return;
            }

            Targets target = new Targets();
            targetsService.site2Target(target, site);
            notify(target, WsActionType.UPDATED);
        } else if (prop.getNetspkEAamPropType().equals(NetspkEAamPropType.ZONE)) {
            processZone(prop.getObjectid().intValue());
        }
    }

    /**
     * A bind change, whatever its action, reports its zone as UPDATED using data reloaded from the
     * database.
     */
    private void processZoneBind(BaseEvent apiEvent) {
        AamZoneBind bind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (bind == null) {
            return;
        }

        processZone(bind.getZoneid().intValue());
    }

    /**
     * Sink membership changes likewise refresh the owning zone as UPDATED.
     */
    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink sink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (sink == null) {
            return;
        }

        processZone(sink.getZoneid().intValue());
    }

    /**
     * Unlike the zone and device handlers, the site is built from the event payload rather than
     * reloaded, and the event's own action is passed through.
     */
    private void processSite(BaseEvent apiEvent) {
        AamSite site = NotificationUtil.parseProperties(apiEvent, AamSite.class);
        if (site == null) {
            return;
        }

        Targets target = new Targets();
        // The event's primary key overwrites the parsed id, so the property lookup below uses the
        // key from the event.
        site.setId(apiEvent.getPrimaryKey());

        AamProp prop;
        try {
            prop = aamPropDao.loadByObjectIdAndObjectType(site.getId(), NetspkEAamPropType.SITE.getCode());
        } catch (Exception e) {
            prop = null;
        }
        site.setAamProp(prop);
        targetsService.site2Target(target, site);

        notify(target, apiEvent.getAction());
    }

    private void processZone(int zoneId) {
        processZone(zoneId, WsActionType.UPDATED, null);
    }

    /**
     * For REMOVED the row may no longer exist, so the zone parsed from the event is used.
     * Otherwise the zone is reloaded with its children, replacing zoneNotif. Only PHYSICAL and
     * CONTENT zones become targets. A NoRecordException from the reload drops the event silently.
     */
    private void processZone(int zoneId, WsActionType actionType, AamZone zoneNotif) {
        AamZone zone = zoneNotif;
        try {
            if (actionType != WsActionType.REMOVED) {
                zone = aamZoneDao.getAamZoneWithChildren(zoneId);
            }
            if (zone == null || !(zone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL) || zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT))) {
                return;
            }

            Targets target = new Targets();
            TargetsUtil.zone2Target(target, zone);

            notify(target, actionType);
        } catch (NoRecordException ignore) {
        }
    }

    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        if (zone == null) {
            return;
        }
        // Passes the event's action and the parsed zone, so removals can be described without a
        // database read.
        processZone(zone.getId().intValue(), apiEvent.getAction(), zone);
    }

    /**
     * sinkId narrows the output to one sink, and null means every sink of the device. sinkType is
     * used only to filter the default device. Example: the device has sinks 5, 6 and 7; a null
     * sinkId sends three notifications, while sinkId 6 sends one.
     */
    private void processDevice(int devId, Integer sinkId, WsActionType action, Integer sinkType) {
        Integer defDevid = aamDevSinkDao.getDefaultDevId();
        // Only sink events pass a sinkType, so only they can be dropped here: a non-RTP sink
        // change on the default device produces nothing.
        if (defDevid != null && defDevid.equals(devId)) {
            if (sinkType != null && sinkType.intValue() != NetspkEAamSinkType.RTP.getCode()) {
                return;
            }
        }

        AamDev dev = null;
        try {
            dev = aamDevDao.getDeviceAndSinksAndSources(devId);
        } catch (NoRecordException ex) {
            // A device that no longer exists produces no notification, not even a removal.
            return;
        }

        // Targets are built per sink, so a device without sinks has nothing to report.
        if (dev.getDevSinks() == null || dev.getDevSinks().isEmpty()) {
            return;
        }

        for (AamDevSink sink : dev.getDevSinks()) {
            if (sinkId == null || sinkId.equals(sink.getId())) {
                Targets target = new Targets();
                TargetsUtil.dev2Target(target, dev, sink);

                notify(target, action);
            }
        }
    }

    /**
     * A discovered-device row is linked to its device by string id. When a matching device exists,
     * all of that device's sinks are reported as UPDATED.
     */
    private void processDisDev(BaseEvent apiEvent) {
        AamDisDev disDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
        if (disDev == null) {
            return;
        }

        Optional<AamDev> aamDevOpt = aamDevDao.getDevice(disDev.getStringid());
        aamDevOpt.ifPresent(aamDev -> processDevice(aamDev.getId(), null, WsActionType.UPDATED, null));
    }

    /**
     * Source changes refresh every sink of the owning device as UPDATED; rows without a device id
     * are ignored.
     */
    private void processDeviceSource(BaseEvent apiEvent) {
        AamDevSource src = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
        if (src == null || src.getDevid() == null) {
            return;
        }

        processDevice(src.getDevid(), null, WsActionType.UPDATED, null);
    }

    /**
     * For live changes, the event's primary key selects the single sink to notify, and its type
     * feeds the default-device filter. A removed sink can no longer be reloaded, so its target is
     * built from the parsed row alone, with no device, and is sent without that filter.
     */
    private void processDeviceSink(BaseEvent apiEvent) {
        AamDevSink sink = NotificationUtil.parseProperties(apiEvent, AamDevSink.class);

        if (sink == null || sink.getDevid() == null) {
            return;
        }

        if (apiEvent.getAction() != WsActionType.REMOVED) {
            processDevice(sink.getDevid(), apiEvent.getPrimaryKey(), apiEvent.getAction(), sink.getType());
        } else {
            Targets target = TargetsUtil.sink2Target(null, sink);
            notify(target, WsActionType.REMOVED);
        }
    }

    /**
     * Statistic changes refresh only their sink, found through the sink's device id, and always as
     * UPDATED. Removed statistic rows and sinks that no longer exist produce no notification.
     */
    private void processDeviceSinkStat(BaseEvent apiEvent) {
        AamDevSinkStat sinkStat = NotificationUtil.parseProperties(apiEvent, AamDevSinkStat.class);

        if (sinkStat == null || sinkStat.getSinkid() == null) {
            return;
        }

        if (apiEvent.getAction() != WsActionType.REMOVED) {
            try {
                AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(sinkStat.getSinkid());
                processDevice(aamDevSink.getDevid(), sinkStat.getSinkid(), WsActionType.UPDATED, null);
            } catch (NoRecordException ignore) {
            }
        }
    }
}
