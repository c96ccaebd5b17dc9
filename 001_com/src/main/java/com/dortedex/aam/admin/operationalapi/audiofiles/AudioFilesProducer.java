/*
 * Turns change events on the aam_library_item table into audio-file notifications for the
 * /topic/audiofiles topic. The base producer calls processNotify for each event. That method
 * parses the event properties into a library item, stamps the event primary key as its id,
 * converts the item with AudioFilesService.file2Json and passes the result to the inherited notify
 * together with the event action. getTables, getTopic and getPermissions hand the table name, the
 * destination and the permission list to BaseProducer. isSimilarEvent lets the base class compare
 * two notification items by file id.
 */
package com.dortedex.aam.admin.operationalapi.audiofiles;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean when the AudioFilesProducer.allowed property is absent or set to
 * anything other than false.
 */
@Component
@ConditionalOnProperty(prefix = "AudioFilesProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class AudioFilesProducer extends BaseProducer<AudioFiles> {
    private static final List<String> TABLES = List.of("aam_library_item");

    private static final String TOPIC = "/topic/audiofiles";

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_MUTE_API};

    /**
     * Builds the outgoing AudioFiles object from a parsed library item; it is called once per
     * event in processNotify.
     */
    final AudioFilesService audioFilesService;

    AudioFilesProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            AudioFilesService audioFilesService) {
        super(notificationSender, simpUserRegistry);
        this.audioFilesService = audioFilesService;
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // When parsing yields null, no notification is sent for this event.
        AamLibraryItem item = NotificationUtil.parseProperties(apiEvent, AamLibraryItem.class);
        if (item == null) {
            return;
        }
        // The id is taken from the event's primary key rather than from the parsed properties, and
        // isSimilarEvent later compares items by this id.
        item.setId(apiEvent.getPrimaryKey());
        final AudioFiles audioFile = audioFilesService.file2Json(null, item);

        // Starts from the event's own action, which stays unless the path status check below
        // replaces it.
        var action = apiEvent.getAction();
        // a file whose path no longer exists is reported as removed
        if (AamResultStatusUtil.getResultStatus(item.getResult_type(), item.getResult_id())
                .equals(AamFsResultStatus.PATH_NOT_FOUND)) {
            action = WsActionType.REMOVED;
        }
        notify(audioFile, action);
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
    protected boolean isSimilarEvent(NotificationItem<AudioFiles> ev1, NotificationItem<AudioFiles> ev2) {
        // Items match on file id alone, so two items for the same file count as similar whatever
        // their actions are.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    protected static class JsonRpcNotificationAudioFiles
            extends JsonRpcNotification<List<NotificationItem<AudioFiles>>> {}

    /**
     * Has an empty body; its only effect is to reference JsonRpcNotificationAudioFiles as a
     * parameter type.
     */
    public void documentThis(JsonRpcNotificationAudioFiles notification) {}
}
