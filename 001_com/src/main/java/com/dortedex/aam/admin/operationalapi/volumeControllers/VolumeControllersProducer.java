/*
 * Turns database change events on volume-zone tables into volume-controller notifications for the
 * client. processNotify dispatches each event by table name to a handler. Each handler parses the
 * event payload into its entity and resolves the volume zone it touches: through the zone id for
 * sinks and binds, and through the object id for zone-type props and for prop categories via their
 * prop. The zone is then rebuilt as a VolumeController by VolumeControllersUtil and passed to
 * notify with the event's action. Zone removals are the exception: they are answered from the
 * event data alone.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Structure for generating notifications to the client.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "VolumeControllersProducer", name = "allowed", matchIfMissing = true)
public class VolumeControllersProducer extends BaseProducer<VolumeController> {
    /**
     * Destination that the built notifications are published under, returned by getTopic.
     */
    private static final String TOPIC = "/topic/volumecontrollers";
    /**
     * Table names this producer handles; each one has a matching case in processNotify.
     */
    private static final List<String> TABLES = List.of(
            "aam_zone",
            "aam_zone_sink",
            "aam_zone_bind",
            "aam_prop",
            "aam_prop_category"
    );
    /**
     * Permission set reported by getPermissions for this producer's notifications.
     */
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_MUTE_API};
    private final AamZoneDao aamZoneDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamPropDao aamPropDao;

    /**
     * The notification sender and user registry go to BaseProducer; the four DAOs are kept for
     * resolving zones from changed rows.
     */
    public VolumeControllersProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, AamZoneDao aamZoneDao, AamZoneSinkDao aamZoneSinkDao, AamZoneBindDao aamZoneBindDao, AamPropDao aamPropDao) {
        super(notificationSender, simpUserRegistry);
        this.aamZoneDao = aamZoneDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamPropDao = aamPropDao;
    }

    /**
     * Dummy function for correct JSON-RPC schema generation
     *
     * @param jsonRpcNotification unused
     */
    public void documentThis(JsonRpcNotificationVolumeController jsonRpcNotification) {
    }

    /**
     * A table outside TABLES reaches the default branch and is only logged, with no notification.
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        // propagate changes of zones, zone sinks, zone binds, props and prop categories
        switch (apiEvent.getTable()) {
            case "aam_zone" -> processZone(apiEvent);
            case "aam_zone_sink" -> processZoneSink(apiEvent);
            case "aam_zone_bind" -> processZoneBind(apiEvent);
            case "aam_prop" -> processProp(apiEvent);
            case "aam_prop_category" -> processPropCategory(apiEvent);
            default -> log.error("Unknown table");
        }
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    /**
     * Two queued items are similar when their controllers have equal ids, so any two changes to
     * the same zone match regardless of action.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<VolumeController> ev1, NotificationItem<VolumeController> ev2) {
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
     * A category change is reported as a change of its owning prop, which is loaded by the
     * category's propid.
     */
    private void processPropCategory(BaseEvent apiEvent) {
        AamPropCategory propCategory = NotificationUtil.parseProperties(apiEvent, AamPropCategory.class);
        if (propCategory == null) return;
        try {
            // If the prop row is missing, loadPropById throws NoRecordException, and the catch
            // drops the event without a notification.
            AamProp aamProp = aamPropDao.loadPropById(propCategory.getPropid());
            processPropFull(aamProp, apiEvent);
        } catch (NoRecordException e) {
            // ignored
        }
    }

    /**
     * The parsed prop is passed on even when null; processPropFull rejects null.
     */
    private void processProp(BaseEvent apiEvent) {
        AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        processPropFull(prop, apiEvent);
    }

    private void processPropFull(AamProp prop, BaseEvent apiEvent) {
        // Only props of type ZONE matter here; for them the object id is read as a zone id.
        if (prop == null || prop.getNetspkEAamPropType() != NetspkEAamPropType.ZONE) return;
        AamZone zone = aamZoneDao.getAamZone(prop.getObjectid().intValue(), NetspkEAamZoneType.VOLUME);

        // Both a missing zone and a zone of another type end the handling silently.
        if (zone != null && zone.getTypeEnum() == NetspkEAamZoneType.VOLUME) {
            processFullZone(zone, apiEvent);
        }
    }

    /**
     * A bind change is reported as a full refresh of the zone it points to, whatever the bind
     * action was.
     */
    private void processZoneBind(BaseEvent apiEvent) {
        AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (zoneBind == null) return;

        AamZone zone = aamZoneDao.getAamZone(zoneBind.getZoneid().intValue(), NetspkEAamZoneType.VOLUME);
        if (zone != null && zone.getTypeEnum() == NetspkEAamZoneType.VOLUME) {
            processFullZone(zone, apiEvent);
        }
    }

    /**
     * Handled like a bind: the sink's zoneid selects the volume zone to rebuild and send.
     */
    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);

        if (zoneSink == null) return;

        AamZone zone = aamZoneDao.getAamZone(zoneSink.getZoneid().intValue(), NetspkEAamZoneType.VOLUME);
        if (zone != null && zone.getTypeEnum() == NetspkEAamZoneType.VOLUME) {
            processFullZone(zone, apiEvent);
        }
    }

    /**
     * The controller is rebuilt from the current zone, binds and sinks, but the action comes from
     * the triggering event, e.g. a removed sink still yields a full zone sent with REMOVED.
     */
    private void processFullZone(AamZone zone, BaseEvent apiEvent) {
        VolumeController volumeController = VolumeControllersUtil.transformToJson(zone, aamZoneBindDao, aamZoneSinkDao);
        notify(volumeController, apiEvent.getAction());
    }

    /**
     * Handles changes to a zone row itself; zones of any type other than VOLUME are skipped.
     */
    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);

        if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.VOLUME) return;

        // The id is taken from the event's primary key, and both branches below read zone.getId().
        zone.setId(apiEvent.getPrimaryKey());

        // A removed zone is not looked up again; the payload carries only the id and name from the
        // event data.
        if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
            VolumeController volumeController = new VolumeController();
            volumeController.setId(zone.getId().toString());
            volumeController.setNiceName(zone.getName());
            notify(volumeController, apiEvent.getAction());
        } else {
            // For other actions the zone is reloaded as a volume zone so that the notification
            // reflects stored state.
            zone = aamZoneDao.getAamZone(zone.getId().intValue(), NetspkEAamZoneType.VOLUME);
            processFullZone(zone, apiEvent);
        }
    }

    /**
     * Concrete generic type used only as the parameter of documentThis.
     */
    protected static class JsonRpcNotificationVolumeController extends JsonRpcNotification<List<NotificationItem<VolumeController>>> {
    }
}
