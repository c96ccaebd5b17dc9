/*
 * Sends site notifications on /topic/site when an aam_prop row of type SITE is updated, and
 * reports AAM_ADMIN through getPermissions. processNotify ignores every action except UPDATED,
 * then dispatches by table. processProp parses the row and filters it by prop type. notifySite
 * loads the full site by the prop's object id and passes it to notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.SiteService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is created unless SiteNotificationProducer.allowed is set to false; without the
 * property it is active.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "SiteNotificationProducer", name = "allowed", matchIfMissing = true)
public class SiteNotificationProducer extends BaseProducer<SiteJson> {

    private static final String TOPIC = "/topic/site";
    private static final List<String> TABLES = List.of("aam_prop");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};


    private SiteService siteService;

    public SiteNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry, SiteService siteService) {
        super(sender, simpUserRegistry);
        this.siteService = siteService;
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
    protected boolean isSimilarEvent(NotificationItem<SiteJson> ev1, NotificationItem<SiteJson> ev2) {
        // Always false, so no two site items are ever considered similar by this producer.
        return false;
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Inserts and deletions of aam_prop rows produce nothing; only UPDATED reaches the switch.
        if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
            switch (apiEvent.getTable()) {
                case "aam_prop":
                    processProp(apiEvent);
                    break;
                default:
                    log.error("Unknown table");
            }
        }
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    private void processProp(BaseEvent apiEvent) {
        AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        // Only props whose type is SITE lead to a notification, and such a prop's objectid is
        // taken as the site id; ZONE props are ignored here.
        if (apiEvent.getAction().equals(WsActionType.UPDATED) && prop != null
                && prop.getNetspkEAamPropType().equals(NetspkEAamPropType.SITE)) {
            notifySite(prop.getObjectid(), WsActionType.UPDATED);
        }
    }

    private void notifySite(int siteId, WsActionType type) {
        // Always sends the full current site state loaded from SiteService, never an id-only
        // payload.
        SiteJson siteJson = siteService.getSite(siteId);
        notify(siteJson, type);
    }

}
