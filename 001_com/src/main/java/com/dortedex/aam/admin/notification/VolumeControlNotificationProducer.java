/*
 * Turns changes in volume zones, and in the sinks, accessories and bindings attached to them, into
 * VolumeControlJson notifications on /topic/volumecontrol, and reports AAM_ADMIN through
 * getPermissions. processNotify dispatches on table name. Zone rows pass only for zones of type
 * VOLUME and keep the event's action, while each child table reports UPDATED for the zone named by
 * its zoneid. notifyZone then loads the zone through VolumeControlService, or builds an id-only
 * payload on removal, and sends nothing when loading fails.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.VolumeControlJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.VolumeControlService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Volume Control notification si zistuje rizene parametre z tabuliek
 * aam_zone
 * aam_zone_sink
 * aam_zone_accessory
 * aam_zone_bind
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "VolumeControlNotificationProducer", name = "allowed", matchIfMissing = true)
public class VolumeControlNotificationProducer extends BaseProducer<VolumeControlJson> {

    private static final String TOPIC = "/topic/volumecontrol";
    /**
     * Each name here has a matching case in processNotify; any other table only logs "Unknown
     * table".
     */
    private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "aam_zone_accessory", "aam_zone_bind");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};
    private final VolumeControlService volumeControlService;

    VolumeControlNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, VolumeControlService volumeControlService) {
        super(notificationSender, simpUserRegistry);
        this.volumeControlService = volumeControlService;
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
    protected boolean isSimilarEvent(NotificationItem<VolumeControlJson> ev1, NotificationItem<VolumeControlJson> ev2) {
        // Items are similar when their zone ids, stored as strings by notifyZone and the service,
        // are equal.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_zone" -> processZone(apiEvent);
            case "aam_zone_sink" -> processZoneSink(apiEvent);
            case "aam_zone_accessory" -> processZoneAccessory(apiEvent);
            case "aam_zone_bind" -> processZoneBind(apiEvent);
            default -> log.error("Unknown table");
        }
    }

    /**
     * Notifikacia sa posiela len pre zony typu NetspkEAamZoneType.VOLUME
     */
    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        // Only this handler forwards the event's own action, so only an aam_zone event can reach
        // notifyZone with REMOVED. Example: deleting a VOLUME zone with id 12 sends REMOVED with a
        // payload holding only "12"; the same deletion for a zone of another type sends nothing.
        if (zone != null && zone.getTypeEnum().equals(NetspkEAamZoneType.VOLUME)) {
            notifyZone(zone.getId(), apiEvent.getAction());
        }
    }

    /**
     * Zmena ZONE SINK posle UPDATED notifikaciu pre jeho zonu
     */
    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink != null) {
            // A sink deletion also yields UPDATED, so the zone's current state is reloaded; for
            // zoneid 7 the payload comes from volumeControlService.getOne(7).
            notifyZone(zoneSink.getZoneid(), WsActionType.UPDATED);
        }
    }

    private void processZoneAccessory(BaseEvent apiEvent) {
        AamZoneAccessory zoneAccessory = NotificationUtil.parseProperties(apiEvent, AamZoneAccessory.class);
        if (zoneAccessory != null) {
            // Any accessory change, including deletion, reloads and sends its owning zone as
            // UPDATED, the same way sink changes do.
            notifyZone(zoneAccessory.getZoneid(), WsActionType.UPDATED);
        }
    }

    private void processZoneBind(BaseEvent apiEvent) {
        AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (zoneBind != null) {
            // Binding changes follow the same rule: the owning zone is reloaded and sent as
            // UPDATED.
            notifyZone(zoneBind.getZoneid(), WsActionType.UPDATED);
        }
    }

    /**
     * Poslat notifikaciu o zone id podla akcie
     * Pri REMOVED sa posiela len VolumeControlJson s id zony, inak sa nacita cely objekt
     */
    private void notifyZone(Integer id, WsActionType actionType) {
        // Stays null when the service call fails; the check before notify uses this to skip
        // sending.
        VolumeControlJson data = null;
        if (actionType.equals(WsActionType.REMOVED)) {
            data = new VolumeControlJson();
            // Payload ids are strings while zone keys are Integer, so the key is converted here;
            // isSimilarEvent compares these strings.
            data.setId(id.toString());
        } else {
            try {
                // An AxisErrorException is swallowed and leaves data null, so nothing is sent;
                // other exceptions are not caught.
                data = volumeControlService.getOne(id);
            } catch (AxisErrorException e) {
                // zone could not be loaded, nothing to notify
            }
        }
        if (data != null) {
            notify(data, actionType);
        }
    }

    /**
     * Gives the generic wrapper a concrete class for the message shape, a list of NotificationItem
     * of VolumeControlJson; documentThis takes it as its parameter and has an empty body.
     */
    protected static class JsonRpcNotificationVolumeControlJson extends JsonRpcNotification<List<NotificationItem<VolumeControlJson>>> {
    }

    public void documentThis(JsonRpcNotificationVolumeControlJson notification) {
        // this is DTO for documentation
    }
}
