/*
 * Publishes current source data on /topic/medianetsource when a media net source or one of its
 * entries changes. processNotify picks a handler by table name, and both handlers reduce the row
 * to a media net source id. notifySource then finds every device source of type NET_SOURCE that
 * references that id, loads each one through SourceService and sends it as UPDATED. One change can
 * therefore produce several notifications, one per referencing device source, or none at all.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.service.SourceService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean unless the property MediaNetSourceNotificationProducer.allowed is set
 * to false; a missing property counts as enabled.
 */
@Component
@ConditionalOnProperty(prefix = "MediaNetSourceNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class MediaNetSourceNotificationProducer extends BaseProducer<SourceJson> {

    private static final String TOPIC = "/topic/medianetsource";

    private static final List<String> TABLES = List.of(
            "media_net_source",
            "media_net_source_entry");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

    private final SourceService sourceService;
    private final AamDevSourceDao aamDevSourceDao;

    MediaNetSourceNotificationProducer(NotificationSender notificationSender,
                                       SimpUserRegistry simpUserRegistry,
                                       SourceService sourceService,
                                       AamDevSourceDao aamDevSourceDao) {
        super(notificationSender, simpUserRegistry);
        this.sourceService = sourceService;
        this.aamDevSourceDao = aamDevSourceDao;
    }

    protected static class JsonRpcNotificationSourceJson extends JsonRpcNotification<List<NotificationItem<SourceJson>>> {
    }

    public void documentThis(JsonRpcNotificationSourceJson notification) {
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

    /**
     * Items are matched by the SourceJson id, so two updates for the same source compare as
     * similar.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<SourceJson> ev1, NotificationItem<SourceJson> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    /**
     * A table not listed here only logs an error and sends nothing.
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "media_net_source" -> processMediaNetSource(apiEvent);
            case "media_net_source_entry" -> processMediaNetSourceEntry(apiEvent);
            default -> log.error("Unknown table");
        }
    }

    private void processMediaNetSource(BaseEvent apiEvent) {
        MediaNetSource mediaNetSource = NotificationUtil.parseProperties(apiEvent, MediaNetSource.class);
        if (mediaNetSource != null) {
            notifySource(mediaNetSource.getId());
        }
    }

    /**
     * An entry points to its parent through sourceid, so a change to an entry refreshes the same
     * device sources as a change to the parent.
     */
    private void processMediaNetSourceEntry(BaseEvent apiEvent) {
        MediaNetSourceEntry mediaNetSourceEntry = NotificationUtil.parseProperties(apiEvent, MediaNetSourceEntry.class);
        if (mediaNetSourceEntry != null) {
            notifySource(mediaNetSourceEntry.getSourceid());
        }
    }

    /**
     * Example: if media net source 5 is referenced by two NET_SOURCE device sources, two
     * SourceJson items are sent; with none, the list is empty and nothing is sent. Removals are
     * also sent as UPDATED, carrying whatever getSource returns at that moment.
     */
    private void notifySource(Integer mediaNetSourceId) {
        List<AamDevSource> aamDevSources = aamDevSourceDao.findByPropIdAndType(mediaNetSourceId, NetspkEAamSourceType.NET_SOURCE);
        aamDevSources.forEach(aamDevSource -> {
            SourceJson data = sourceService.getSource(aamDevSource.getId());
            notify(data, WsActionType.UPDATED);
        });
    }
}
