/*
 * Turns database change events on five accessory-related tables into notifications about whole
 * accessories, published on /topic/accessory with AAM_ADMIN as the required permission.
 * processNotify picks a handler by table name. Each handler finds the affected accessory id,
 * either directly from the parsed row or through a device lookup, and passes it to notifyAccessory
 * with an action. Topic, permissions and tables reach BaseProducer through the overrides, and
 * isSimilarEvent lets it treat items for the same accessory id as alike. The bean is created
 * unless AccessoryNotificationProducer.allowed is set to false.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryStat;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.service.AccessoryService;
import com.dortedex.aam.admin.util.NotificationUtil;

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
@ConditionalOnProperty(prefix = "AccessoryNotificationProducer", name = "allowed", matchIfMissing = true)
public class AccessoryNotificationProducer extends BaseProducer<AccessoryJson> {

  private static final String TOPIC = "/topic/accessory";
  /**
   * Must match the case labels in processNotify; a table listed here without a label is logged as
   * unknown.
   */
  private static final List<String> TABLES = List.of("aam_dev_accessory", "aam_dev_accessory_control",
      "aam_dev_accessory_stat", "aam_zone_accessory", "aam_dis_dev");
  private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ADMIN};

  private final AccessoryService accessoryService;
  private final AamDevAccessoryDao aamDevAccessoryDao;
  private final AamDevDao aamDevDao;

  AccessoryNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry,
      AccessoryService accessoryService, AamDevAccessoryDao aamDevAccessoryDao, AamDevDao aamDevDao) {
    super(notificationSender, simpUserRegistry);
    this.accessoryService = accessoryService;
    this.aamDevAccessoryDao = aamDevAccessoryDao;
    this.aamDevDao = aamDevDao;
  }

  public void documentThis(JsonRpcNotificationAccessory notification) {
    // empty method for docummented notification schema format
  }

  protected static class JsonRpcNotificationAccessory
      extends JsonRpcNotification<List<NotificationItem<AccessoryJson>>> {
    // empty class for docummented notification schema format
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
  public List<String> getTables() {
    return TABLES;
  }

  @Override
  protected boolean isSimilarEvent(NotificationItem<AccessoryJson> ev1, NotificationItem<AccessoryJson> ev2) {
    // Compares only accessory ids, so two items for one accessory count as similar whatever their
    // actions.
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    // Stat, control and device-mapping changes are always reported as UPDATED, while accessory and
    // zone-link changes keep the event's own action.
    switch (apiEvent.getTable()) {
      case "aam_dev_accessory":
        proccessDevAccessory(apiEvent);
        break;
      case "aam_dis_dev":
        processDisDev(apiEvent);
        break;
      case "aam_zone_accessory":
        processZoneAccessory(apiEvent);
        break;
      case "aam_dev_accessory_stat":
        proccessDevAccessoryStat(apiEvent);
        break;
      case "aam_dev_accessory_control":
        processDevAccessoryControl(apiEvent);
        break;
      default:
        log.error("Unknown table");
        break;
    }
  }

  private void proccessDevAccessoryStat(BaseEvent apiEvent) {
    // The stat row's own id is used as the accessory id.
    AamDevAccessoryStat aamDevAccessoryStat = NotificationUtil.parseProperties(apiEvent,
        AamDevAccessoryStat.class);
    notifyAccessory(aamDevAccessoryStat.getId(), WsActionType.UPDATED);
  }

  private void processDevAccessoryControl(BaseEvent apiEvent) {
    AamDevAccessoryControl aamDevAccessoryControl = NotificationUtil.parseProperties(apiEvent,
        AamDevAccessoryControl.class);
    // A control is part of its accessory, so any change of it is an update of the accessory.
    if (aamDevAccessoryControl != null) {
      notifyAccessory(aamDevAccessoryControl.getAccessoryid(), WsActionType.UPDATED);
    }
  }

  /**
   * Follows the row's string id to a device and then to that device's accessory. If no device
   * matches, nothing is sent, and a NoRecordException thrown during the lookups is caught so the
   * change is ignored.
   */
  private void processDisDev(BaseEvent apiEvent) {
    AamDisDev aamDisDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
    try {
      Optional<AamDev> aamDev = aamDevDao.getDevice(aamDisDev.getStringid());
      if (aamDev.isPresent()) {
        AamDevAccessory aamDevAccessory = aamDevAccessoryDao.findByDevId(aamDev.get().getId());
        notifyAccessory(aamDevAccessory.getId(), WsActionType.UPDATED);
      }
    } catch (NoRecordException e) {
      // no matching record, nothing to notify
    }
  }

  private void proccessDevAccessory(BaseEvent apiEvent) {
    // Keeps the event's action, so deleting an accessory row sends REMOVED for its id.
    AamDevAccessory aamDevAccessory = NotificationUtil.parseProperties(apiEvent, AamDevAccessory.class);
    if (aamDevAccessory != null) {
      notifyAccessory(aamDevAccessory.getId(), apiEvent.getAction());
    }
  }

  private void processZoneAccessory(BaseEvent apiEvent) {
    // A change to a zone link is reported under the linked accessory's id with the event's action,
    // so removing the link sends REMOVED for that accessory.
    AamZoneAccessory aamZoneAccessory = NotificationUtil.parseProperties(apiEvent, AamZoneAccessory.class);
    if (aamZoneAccessory != null) {
      notifyAccessory(aamZoneAccessory.getAccessoryid(), apiEvent.getAction());
    }
  }

  /**
   * For REMOVED only the id is set and no lookup is made; any other action loads the full
   * accessory through AccessoryService. Example: REMOVED for 7 sends JSON holding just id 7, while
   * UPDATED for 7 sends the result of getOne(7).
   */
  private void notifyAccessory(int id, WsActionType actionType) {
    AccessoryJson accessoryJson = new AccessoryJson();
    if (actionType.equals(WsActionType.REMOVED)) {
      accessoryJson.setId(id);
    } else {
      accessoryJson = accessoryService.getOne(id);
    }

    notify(accessoryJson, actionType);
  }

}
