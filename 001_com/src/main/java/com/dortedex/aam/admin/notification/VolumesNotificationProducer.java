/*
 * Publishes volume settings on /topic/volumes when a property, its category, or their statistics
 * rows are inserted or updated, and reports AAM_ADMIN through getPermissions. processNotify drops
 * REMOVED events, and each table handler then finds the owning AamProp. For aam_prop it is the
 * parsed row itself, for the two category tables it is found through the row's propid, and for
 * aam_prop_stat through the event's primary key. convertAndNotify then reads the prop's object
 * type and object id and fills a VolumesNotificationEvent with site volumes, zone volumes, or
 * neither, before passing it to notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.VolumesNotificationEvent;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamPropCategoryStat;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.service.SiteService;
import com.dortedex.aam.admin.service.ZoneVolumeService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Volume notification si zistuje rizene parametre z tabuliek
 * aam_prop
 * aam_prop_category
 * aam_prop_stat
 * aam_prop_category_stat
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "VolumesNotificationProducer", name = "allowed", matchIfMissing = true)
public class VolumesNotificationProducer extends BaseProducer<VolumesNotificationEvent> {

    private static final String TOPIC = "/topic/volumes";
    private static final List<String> TABLES = List.of("aam_prop", "aam_prop_category", "aam_prop_stat", "aam_prop_category_stat");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};
    private final AamPropDao aamPropDao;
    private final SiteService siteService;
    private final ZoneVolumeService zoneVolumeService;

    public VolumesNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry, AamPropDao aamPropDao, SiteService siteService, ZoneVolumeService zoneVolumeService) {
        super(sender, simpUserRegistry);
        this.aamPropDao = aamPropDao;
        this.siteService = siteService;
        this.zoneVolumeService = zoneVolumeService;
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
     * Only zone volume events of the same zone are treated as similar
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<VolumesNotificationEvent> ev1, NotificationItem<VolumesNotificationEvent> ev2) {
        // Site-only events have null zone volumes and are never similar to any event. Example: two
        // events for zone 3 are similar, while an event for zone 3 and a site event are not.
        return ev1.getData().getZoneVolumes() != null && ev2.getData().getZoneVolumes() != null &&
                ev1.getData().getZoneVolumes().getZoneId().equals(ev2.getData().getZoneVolumes().getZoneId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Deleted rows in any of the four tables produce no notification; only inserts and updates
        // go on to a table handler.
        if (!apiEvent.getAction().equals(WsActionType.REMOVED)) {
            switch (apiEvent.getTable()) {
                case "aam_prop" -> processProp(apiEvent);
                case "aam_prop_category" -> processPropCategory(apiEvent);
                case "aam_prop_stat" -> processPropStat(apiEvent);
                case "aam_prop_category_stat" -> processPropCategoryStat(apiEvent);
                default -> log.error("Unknown table");
            }
        }
    }

    private void processProp(BaseEvent apiEvent) {
        AamProp aamProp = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        // The parsed aam_prop row is itself the prop, so no DAO lookup is needed here.
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    private void processPropCategory(BaseEvent apiEvent) {
        AamPropCategory aamPropCategory = NotificationUtil.parseProperties(apiEvent, AamPropCategory.class);
        // Category rows point to their prop through propid; the prop is loaded so that
        // convertAndNotify can read its object type and object id.
        AamProp aamProp = aamPropDao.loadPropById(aamPropCategory.getPropid());
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    private void processPropStat(BaseEvent apiEvent) {
        // For statistics rows, the event's primary key is taken as the prop id itself.
        AamProp aamProp = aamPropDao.loadPropById(apiEvent.getPrimaryKey());
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    private void processPropCategoryStat(BaseEvent apiEvent) {
        AamPropCategoryStat aamPropCategoryStat = NotificationUtil.parseProperties(apiEvent, AamPropCategoryStat.class);
        // Category statistics rows take the same route as categories: their propid leads to the
        // prop.
        AamProp aamProp = aamPropDao.loadPropById(aamPropCategoryStat.getPropid());
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    /**
     * Aamprop if - SITE - select SITE volume nastaveni
     * if - ZONE select zone Volume nastaveni
     */
    private void convertAndNotify(AamProp aamProp, WsActionType actionType) {
        VolumesNotificationEvent volumesEvent = new VolumesNotificationEvent();
        if (actionType.equals(WsActionType.REMOVED)) {
            // aamProp is not read in this branch, so it may be null here; the payload passed on is
            // null.
            notify(null, actionType, true);
        } else {
            // The two type checks are independent. A prop that is neither SITE nor ZONE still
            // sends an event with both parts unset, and isSimilarEvent treats such an event as
            // dissimilar to every other.
            if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.SITE)) {
                // Example: a SITE prop with objectid 4 makes siteService.listVolumes(4) fill
                // siteVolumes and leaves zoneVolumes null.
                SiteVolumesJson siteVolumesJson = siteService.listVolumes(aamProp.getObjectid());
                volumesEvent.setSiteVolumes(siteVolumesJson);
            }
            if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                ZoneVolumesJson zoneVolumesJson = zoneVolumeService.listVolumes(aamProp.getObjectid());
                volumesEvent.setZoneVolumes(zoneVolumesJson);
            }
            notify(volumesEvent, actionType);
        }
    }

    /**
     * Gives the generic wrapper a concrete class for the message shape, a list of NotificationItem
     * of VolumesNotificationEvent; documentThis takes it as its parameter and has an empty body.
     */
    protected static class JsonRpcNotificationVolumesNotificationEvent extends JsonRpcNotification<List<NotificationItem<VolumesNotificationEvent>>> {
    }

    public void documentThis(JsonRpcNotificationVolumesNotificationEvent notification) {
        // this is DTO for documentation
    }
}
