/*
 * Turns change events on four tables (zones, property sources, sessions and sink states) into
 * audio-session status notifications. Only zones whose type is WEB_AUDIO_SESSION count; an event
 * is first mapped to one or more zone ids, and a fresh AudioSessionStatus is built for each
 * through AudioSessionsService. sendStatus then compares each status with the last one cached for
 * that id and calls notify only when it differs, so repeated identical states are not re-sent. The
 * table list, topic and permission are handed to BaseProducer through the getter overrides.
 * Because of @ConditionalOnProperty with matchIfMissing, the bean exists unless the property
 * AudioSessionsProducer.allowed is set to false.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Sends audio session status notifications for changes in zones, sources, sessions and sink states.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "AudioSessionsProducer", name = "allowed", matchIfMissing = true)
public class AudioSessionsProducer extends BaseProducer<AudioSessionStatus> {

  /**
   * Each name here must have a matching case in processNotify's switch; a table listed here
   * without a case would only reach the error log.
   */
  private static final List<String> TABLES = List.of("aam_zone", "aam_prop_source", "aam_session", "aam_dev_sink_stat");
  private static final String TOPIC = "/topic/audiosessions";
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_MUTE_API};
  private final AudioSessionsService audioSessionsService;
  private final AamZoneDao aamZoneDao;
  private final AamSessionDao aamSessionDao;
  private final AamDevSinkDao aamDevSinkDao;
  /**
   * Last status sent per session id. It is a plain HashMap, so every read and write in this class
   * happens under synchronized(this).
   */
  private final HashMap<String, AudioSessionStatus> statusCache;

  public AudioSessionsProducer(final NotificationSender notificationSender,
                               final SimpUserRegistry simpUserRegistry,
                               final AudioSessionsService audioSessionsService,
                               final AamZoneDao aamZoneDao,
                               final AamSessionDao aamSessionDao,
                               final AamDevSinkDao aamDevSinkDao) {
    super(notificationSender, simpUserRegistry);
    this.audioSessionsService = audioSessionsService;
    this.aamZoneDao = aamZoneDao;
    this.aamSessionDao = aamSessionDao;
    this.aamDevSinkDao = aamDevSinkDao;
    statusCache = new HashMap<>();
  }

  public void documentThis(JsonRpcNotificationAudioSession notification) {

  }

  /**
   * Pins the generic JSON-RPC payload type to a list of status items; it adds no members.
   */
  protected static class JsonRpcNotificationAudioSession extends JsonRpcNotification<List<NotificationItem<AudioSessionStatus>>> {
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    // Dispatch is by exact table name, matching the strings in TABLES. An unrecognized table is
    // logged and the event is dropped without any notification.
    switch (apiEvent.getTable()) {
      case "aam_zone":
        processZone(apiEvent);
        break;
      case "aam_prop_source":
        processPropSource(apiEvent);
        break;
      case "aam_session":
        processSession(apiEvent);
        break;
      case "aam_dev_sink_stat":
        processSinkStat(apiEvent);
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
  public SecEPermission[] getPermissions() {
    return PERMISSIONS;
  }

  @Override
  protected boolean isSimilarEvent(final NotificationItem<AudioSessionStatus> ev1, final NotificationItem<AudioSessionStatus> ev2) {
    // Two items count as similar when their status ids are equal, whatever else differs. Both the
    // data and its id must be non-null for this comparison to run.
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  @Override
  public String getTopic() {
    return TOPIC;
  }

  /**
   * The compare-and-store runs under the lock, but notify is called after the lock is released, so
   * sending never holds the monitor. For example, the first status for id 5 is cached and sent; an
   * equal status for 5 later is dropped; a changed one replaces the cached entry and is sent.
   * Whether two statuses are equal depends on AudioSessionStatus.equals.
   */
  private void sendStatus(final AudioSessionStatus status, final WsActionType action) {
    boolean send = false;
    synchronized (this) {
      final AudioSessionStatus old = statusCache.get(status.getId());
      if (old == null || !old.equals(status)) {
        statusCache.put(status.getId(), status);
        send = true;
      }
    }

    if (send) {
      notify(status, action);
    }
  }

  /**
   * After clearing, the next status for every id is sent even if it matches what was last sent
   * before the reset.
   */
  public synchronized void resetCache() {
    statusCache.clear();
  }

  /**
   * A null list ends the method with no output. The zone type is checked before duplicates, and
   * the set keeps each zone to one status build. For example, the list [3, 3, 7], where zone 3 is
   * a web audio session and zone 7 is not, yields one UPDATED status for 3 and nothing for 7.
   */
  private void processZoneList(final List<Integer> list) {
    HashSet<Integer> set = new HashSet<>();
    if (list == null) {
      return;
    }
    for (final Integer item : list) {
      AamZone zone = aamZoneDao.getAamZone(item);
      if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.WEB_AUDIO_SESSION) {
        continue;
      }
      if (set.contains(item)) {
        continue;
      }
      set.add(item);

      AudioSessionStatus status = new AudioSessionStatus();
      audioSessionsService.getAudioSessionStatus(zone, status);
      sendStatus(status, WsActionType.UPDATED);
    }
  }

  /**
   * Only ADDED and REMOVED events pass; zone updates produce nothing here. The id is taken from
   * the event's primary key and overwrites whatever the parsed properties held. After a removal is
   * sent, its cache entry is dropped, so a later zone with the same id is reported even if its
   * status matches the removed one.
   */
  private void processZone(final BaseEvent apiEvent) {
    final AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
    if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.WEB_AUDIO_SESSION) {
      return;
    }
    if (apiEvent.getAction() != WsActionType.ADDED && apiEvent.getAction() != WsActionType.REMOVED) {
      return;
    }

    zone.setId(apiEvent.getPrimaryKey());
    final AudioSessionStatus status = new AudioSessionStatus();
    audioSessionsService.getAudioSessionStatus(zone, status);
    sendStatus(status, apiEvent.getAction());

    synchronized (this) {
      if (apiEvent.getAction() == WsActionType.REMOVED) {
        statusCache.remove(status.getId());
      }
    }
  }

  /**
   * The event only supplies the zone id. The zone itself is reloaded from the database, so the
   * type check and the status use its stored state, not the event payload.
   */
  private void processPropSource(final BaseEvent apiEvent) {
    final AamZoneBind bind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
    if (bind == null || bind.getZoneid() == null) {
      return;
    }
    final AamZone zone = aamZoneDao.getAamZone(bind.getZoneid());
    if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.WEB_AUDIO_SESSION) {
      return;
    }

    AudioSessionStatus status = new AudioSessionStatus();
    audioSessionsService.getAudioSessionStatus(zone, status);
    sendStatus(status, WsActionType.UPDATED);
  }

  /**
   * The affected zones are found through the session's property id and source id, since a session
   * event carries no zone id of its own.
   */
  private void processSession(final BaseEvent apiEvent) {
    final AamSession session = NotificationUtil.parseProperties(apiEvent, AamSession.class);
    if (session == null) {
      return;
    }

    final List<Integer> list = aamSessionDao.getSessionsZones(session.getPropid(), session.getSourceid());
    processZoneList(list);
  }

  /**
   * An event without a sink id is ignored. Otherwise every zone bound to that sink gets its status
   * rebuilt and passed through the cache check.
   */
  private void processSinkStat(final BaseEvent apiEvent) {
    final AamZoneSink sink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
    if (sink == null || sink.getSinkid() == null) {
      return;
    }

    final List<Integer> list = aamDevSinkDao.getZonesBySink(sink.getSinkid());
    processZoneList(list);
  }

}
