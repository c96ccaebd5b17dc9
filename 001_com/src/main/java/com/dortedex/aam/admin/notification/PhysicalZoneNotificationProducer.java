/*
 * Turns changes to zones, zone sinks and zone properties into notifications about physical zones
 * on /topic/physicalzone, for AAM_ADMIN. processNotify dispatches on the event's table. Each
 * handler parses the event's properties into a row model, drops events that do not concern a
 * physical zone, and reduces the change to a zone id and an action. notifyZone then reloads the
 * zone through the DAO, or for a removal sends only the id, and passes it to the inherited notify.
 * isSimilarEvent treats items with the same zone id as alike.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@ConditionalOnProperty(prefix = "PhysicalZoneNotificationProducer", name = "allowed"
        , matchIfMissing = true)
/**
 * Provide notifications on physical zone and related table changes.
 * Listen on topic as {@link #getTopic()}
 */
public class PhysicalZoneNotificationProducer extends BaseProducer<ZoneJson> {

    private static final String TOPIC = "/topic/physicalzone";

    /**
     * PgListener matches lower-cased table names against this list, so entries must be lower case
     * and match the switch cases in processNotify.
     */
    private static final List<String> TABLES
            = List.of("aam_zone", "aam_zone_sink", "aam_prop");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

    private final AamZoneDao aamZoneDao;

    PhysicalZoneNotificationProducer(NotificationSender notificationSender
            , SimpUserRegistry simpUserRegistry, AamZoneDao aamZoneDao) {
        super(notificationSender, simpUserRegistry);

        this.aamZoneDao = aamZoneDao;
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

    /**
     * Concrete subclass that fixes the generic notification payload type.
     */
    protected static class JsonRpcNotificationZoneJson
            extends JsonRpcNotification<List<NotificationItem<ZoneJson>>> {
    }

    // exposes the notification model type in the public API
    public void documentThis(JsonRpcNotificationZoneJson jsonRpcNotificationZoneJson) {
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<ZoneJson> ev1, NotificationItem<ZoneJson> ev2) {
        // Items count as similar when their zone ids are equal; the first item's id must not be
        // null.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Only physical zones are notified here!

        switch (apiEvent.getTable()) {
            case "aam_zone":
                processZone(apiEvent);
                break;
            case "aam_zone_sink":
                processZoneSink(apiEvent);
                break;
            case "aam_prop":
                processProp(apiEvent);
                break;
            // Reached only for a table outside TABLES; such an event is logged and dropped.
            default:
                log.error("Unknown table");
        }
    }

    private void processZone(BaseEvent apiEvent) {
        // Unparseable properties give null and are ignored. For a removal, the zone type comes
        // from the event's properties, not from a DB read.
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        if (zone == null || !zone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL)) {
            return; //not physical zone.
        }
        notifyZone(zone.getId(), apiEvent.getAction());
    }

    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink == null) {
            return;
        }
        // Every sink change, whatever its action, is reported as an update of the zone that owns
        // the sink.
        notifyZone(zoneSink.getZoneid(), WsActionType.UPDATED);
    }

    private void processProp(BaseEvent apiEvent) {
        AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        // Only UPDATED properties of type ZONE pass; for these, objectid holds the zone id.
        if (!apiEvent.getAction().equals(WsActionType.UPDATED) || prop == null
                || !prop.getNetspkEAamPropType().equals(NetspkEAamPropType.ZONE)) {
            return;
        }
        notifyZone(prop.getObjectid(), WsActionType.UPDATED);
    }

    private void notifyZone(int zoneId, WsActionType action) {
        ZoneJson zoneJson;
        // A removed zone cannot be reloaded, so the payload carries only its id.
        if (action.equals(WsActionType.REMOVED)) {
            zoneJson = new ZoneJson();
            zoneJson.setId(zoneId);
        } else {
            // Reloading gives the zone's current state. The physical type check is repeated
            // because the sink and property paths have not checked it. A missing or non-physical
            // zone sends nothing.
            Optional<ZoneJson> zoneJsonOpt = aamZoneDao.findById(zoneId);
            if (zoneJsonOpt.isPresent() && zoneJsonOpt.get().getType().equals(NetspkEAamZoneType.PHYSICAL)) {
                zoneJson = zoneJsonOpt.get();
            } else {
                return; // missing or not a physical zone
            }
        }
        notify(zoneJson, action);
    }
}
