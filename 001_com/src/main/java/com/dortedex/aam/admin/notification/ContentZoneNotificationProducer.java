/*
 * Publishes content-zone notifications on the contentzone topic when a zone or something bound to
 * it changes. processNotify routes each table event to a handler that works out the affected zone
 * ids. It reads them directly from zone, zone sink and zone bind rows, through a zone-type
 * property, through device sinks and their zone sinks, or through a scheduler's property source or
 * property set. Every path ends in notifyZone, which sends a REMOVED stub with only the id, or
 * reloads the zone and sends it only if it exists and is a content zone.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "ContentZoneNotificationProducer", name = "allowed", matchIfMissing = true)
public class ContentZoneNotificationProducer extends BaseProducer<ZoneJson> {
    private static final String TOPIC = "/topic/contentzone";

    /**
     * Each name needs a matching case in processNotify; a table listed here without one is only
     * logged as unknown.
     */
    private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "aam_zone_bind",
            "aam_prop_source", "aam_prop", "aam_dev", "aam_dev_source", "db_itf_schedulers");
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_ADMIN};

    private final AamZoneDao aamZoneDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamPropDao aamPropDao;

    private final AamDevSinkDao aamDevSinkDao;
    private final AamPropSetDao aamPropSetDao;
    private final AamPropSourceDao aamPropSourceDao;


    ContentZoneNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, AamZoneDao aamZoneDao, AamZoneSinkDao aamZoneSinkDao, AamPropDao aamPropDao, AamDevSinkDao aamDevSinkDao, AamPropSetDao aamPropSetDao, AamPropSourceDao aamPropSourceDao) {
        super(notificationSender, simpUserRegistry);
        this.aamZoneDao = aamZoneDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamPropDao = aamPropDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamPropSetDao = aamPropSetDao;
        this.aamPropSourceDao = aamPropSourceDao;
    }

    public void documentThis(JsonRpcNotificationZone notification) {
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
    protected boolean isSimilarEvent(NotificationItem<ZoneJson> ev1, NotificationItem<ZoneJson> ev2) {
        // Compares zone ids only, so an update and a removal of the same zone count as similar.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }


    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_zone":
                processZone(apiEvent);
                break;

            case "aam_zone_sink":
                processZoneSink(apiEvent);
                break;

            case "aam_prop_source":
                processPropSource(apiEvent);
                break;

            case "aam_prop":
                processProp(apiEvent);
                break;

            case "aam_dev":
                processDev(apiEvent);
                break;

            case "aam_dev_source":
                processDevSource(apiEvent);
                break;

            case "db_itf_schedulers":
                processScheduler(apiEvent);
                break;

            case "aam_zone_bind":
                processZoneBind(apiEvent);
                break;

            default:
                log.error("Unknown table");
                break;
        }
    }


    /**
     * The type check runs on the parsed row, so non-content zones are dropped before any lookup;
     * the event's action, including REMOVED, is passed on.
     */
    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        if (zone != null && zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT)) {
            notifyZone(zone.getId(), apiEvent.getAction());
        }
    }

    /**
     * A sink change is reported as an UPDATED owning zone, whatever the row action was.
     */
    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink != null) {
            notifyZone(zoneSink.getZoneid(), WsActionType.UPDATED);
        }
    }

    private void processZoneBind(BaseEvent apiEvent) {
        AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (zoneBind != null) {
            notifyZone(zoneBind.getZoneid(), WsActionType.UPDATED);
        }
    }

    private void processPropSource(BaseEvent apiEvent) {
        AamZoneBind bind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (bind != null) {
            notifyZone(bind.getZoneid(), WsActionType.UPDATED);
        }
    }

    /**
     * Only updated properties of zone type; the property's objectid is taken as the zone id.
     */
    private void processProp(BaseEvent apiEvent) {
        AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        if (apiEvent.getAction().equals(WsActionType.UPDATED) && prop != null &&
                prop.getNetspkEAamPropType().equals(NetspkEAamPropType.ZONE)) {
            notifyZone(prop.getObjectid(), WsActionType.UPDATED);
        }
    }


    private void processDev(BaseEvent apiEvent) {
        AamDev aamDev = NotificationUtil.parseProperties(apiEvent, AamDev.class);
        if (aamDev != null) {
            notifyDev(aamDev.getId());

        }
    }


    /**
     * Uses the source's device id, so source changes fan out exactly like device changes.
     */
    private void processDevSource(BaseEvent apiEvent) {
        AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
        if (aamDevSource != null) {
            notifyDev(aamDevSource.getDevid());
        }
    }

    /**
     * Only AAM_PROP_SOURCE and AAM_PROP_SET schedulers lead anywhere. extid is read as a property
     * source id or a property set id, and the property it points to is then checked in notifyProp.
     * Other types are ignored, and a missing record ends processing without a message.
     */
    private void processScheduler(BaseEvent apiEvent) {
        DbItfSchedulers dbItfSchedulers = NotificationUtil.parseProperties(apiEvent, DbItfSchedulers.class);
        if (dbItfSchedulers != null) {
            try {
                if (dbItfSchedulers.getTypeEnum().equals(DbitfESchedulerType.AAM_PROP_SOURCE)) {
                    AamPropSource aamPropSource = aamPropSourceDao.loadPropSource(dbItfSchedulers.getExtid());
                    notifyProp(aamPropSource.getPropid());

                } else if (dbItfSchedulers.getTypeEnum().equals(DbitfESchedulerType.AAM_PROP_SET)) {
                    AamPropSet aamPropSet = aamPropSetDao.get(dbItfSchedulers.getExtid());
                    notifyProp(aamPropSet.getPropid());

                }
            } catch (NoRecordException ignore) {
                //no record
            }
        }
    }


    /**
     * Loads the property and notifies only when it targets a zone, using its objectid as the zone
     * id; an unknown property id sends nothing.
     */
    private void notifyProp(int propId) {
        try {
            AamProp aamProp = aamPropDao.loadPropById(propId);
            if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                notifyZone(aamProp.getObjectid(), WsActionType.UPDATED);
            }
        } catch (NoRecordException e) {
            //no record
        }
    }

    /**
     * Fans out twice: each sink of the device, then each zone sink referencing that sink id,
     * yields one UPDATED call. A zone reached through two sinks is therefore notified twice.
     */
    private void notifyDev(int devId) {
        try {
            List<AamDevSink> aamDevSinks = aamDevSinkDao.listByDevId(devId);
            aamDevSinks.forEach(aamDevSink -> {
                List<AamZoneSink> aamZoneSinks = aamZoneSinkDao.listBySinkId(aamDevSink.getId());
                aamZoneSinks.forEach(aamZoneSink -> notifyZone(aamZoneSink.getZoneid(), WsActionType.UPDATED));
            });
        } catch (NoRecordException e) {
            //no record
        }
    }

    /**
     * REMOVED needs no lookup, so the stub carries only the id. Otherwise findById must return a
     * CONTENT zone, and an absent zone or another type sends nothing. For example, an UPDATED
     * event for zone 12, now of another type, yields no message.
     */
    private void notifyZone(int zoneId, WsActionType action) {
        ZoneJson zoneJson;
        if (action.equals(WsActionType.REMOVED)) {
            zoneJson = new ZoneJson();
            zoneJson.setId(zoneId);
        } else {
            Optional<ZoneJson> zoneJsonOpt = aamZoneDao.findById(zoneId);
            if (zoneJsonOpt.isPresent() && zoneJsonOpt.get().getType().equals(NetspkEAamZoneType.CONTENT)) {
                zoneJson = zoneJsonOpt.get();
            } else {
                return;
            }
        }
        notify(zoneJson, action);
    }

    /**
     * Concrete subtype fixing the payload as a list of zone notification items; documentThis takes
     * it as its parameter type.
     */
    protected static class JsonRpcNotificationZone extends JsonRpcNotification<List<NotificationItem<ZoneJson>>> {
    }
}
