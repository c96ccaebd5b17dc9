/*
 * Turns database change events on five device tables into websocket notifications about SIP
 * microphones on /topic/sipmic. processNotify picks a handler by table name, and each handler
 * parses the event's properties into an entity and finds the affected AamDev. When that device is
 * an AXIS_SIP_MIC, the handler builds the microphone's JSON through SipMicService and passes it to
 * the inherited notify. Some registrar changes call notifyReload instead. getTopic, getTables and
 * getPermissions give the base producer its topic, its watched tables and the AAM_DEVICES_READ
 * permission.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.SipStackRegistrarDao;
import com.dortedex.aam.admin.service.SipMicService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.DevEType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.stavshamir.springwolf.asyncapi.scanners.channels.operationdata.annotation.AsyncOperation;
import io.github.stavshamir.springwolf.asyncapi.scanners.channels.operationdata.annotation.AsyncPublisher;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.openapitools.jackson.nullable.JsonNullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is registered unless the property SipMicNotificationProducer.allowed is set to false;
 * if the property is missing, it still matches.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "SipMicNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipMicNotificationProducer extends BaseProducer<SipMicJson> {

    private static final String TOPIC = "/topic/sipmic";
    /**
     * These names must match the case labels in processNotify; a table listed here without a case
     * falls into the default branch and only logs an error.
     */
    private static final List<String> TABLES = List.of("aam_dev", "aam_dis_dev", "aam_dev_accessory_control", "sip_stack_registrar",
            "sip_stack_users");
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {
            SecEPermission.AAM_DEVICES_READ,
    };

    private final SipMicService sipMicService;
    private final AamDevDao aamDevDao;
    private final SipStackRegistrarDao sipStackRegistrarDao;


    public SipMicNotificationProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            SipMicService sipMicService,
            AamDevDao aamDevDao,
            SipStackRegistrarDao sipStackRegistrarDao
            ) {
        super(notificationSender, simpUserRegistry);
        this.sipMicService = sipMicService;
        this.aamDevDao = aamDevDao;
        this.sipStackRegistrarDao = sipStackRegistrarDao;
    }

    /**
     * The method body is empty; its annotation describes the channel and payload for the
     * Springwolf AsyncAPI documentation.
     */
    @AsyncPublisher(
        operation = @AsyncOperation(
            channelName = "endpoint: " + "/stomp/notifications" + " topic: " + TOPIC,
            description = "Web API websocket sending changed sipmic data." +
                          " Endpoint is on the " + "wss://serverIP:443" + "/stomp/notifications" + "." +
                          " Then you need to subscribe to the topic " + TOPIC + ".")
    )
    public void documentThis(JsonRpcNotificationSipMicJson notification) {
        // Nothing to do.
    }

    /**
     * This concrete subclass gives the documentation scanner a payload type with the generic
     * arguments filled in.
     */
    protected static class JsonRpcNotificationSipMicJson extends JsonRpcNotification<List<NotificationItem<SipMicJson>>> {}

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
     * getMac returns a JsonNullable, so equals compares the wrapped values.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<SipMicJson> ev1, NotificationItem<SipMicJson> ev2) {
        // we are sending whole SipMic JSON object, so if MAC is equal, we can aggregate data
        return ev1.getData().getMac().equals(ev2.getData().getMac());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_dev":
                // whole device (update).
                processDev(apiEvent);
                break;
            case "aam_dis_dev":
                // connect/disconnect device.
                processDisDev(apiEvent);
                break;
            case "aam_dev_accessory_control":
                // status of button's color.
                processAccessoryControl(apiEvent);
                break;
            case "sip_stack_registrar":
                // status of device.
                processSipStackRegistrar(apiEvent);
                break;
            case "sip_stack_users":
                // SIP URI.
                processSipStackUsers(apiEvent);
                break;
            // An event from an unexpected table is logged and dropped without any notification.
            default:
                log.error("Unknown table");
        }
    }

    private void processAccessoryControl(BaseEvent apiEvent) {
        // When the properties do not parse, the result is null and the event is ignored.
        AamDevAccessoryControl control = NotificationUtil.parseProperties(apiEvent, AamDevAccessoryControl.class);
        if (control != null) {
            try {
                // Finds the microphone that owns the accessory; a NoRecordException from the
                // lookup or from building the JSON means no notification is sent.
                AamDev aamDev = aamDevDao.getSipMicDeviceByAccessoryId(control.getAccessoryid());
                SipMicJson data = sipMicService.toSipMicJson(aamDev);
                // Always sent as UPDATED, whatever the event's action, because an accessory change
                // alters an existing microphone.
                notify(data, WsActionType.UPDATED);
            } catch (NoRecordException ignored) {}
        }
    }

    private void processSipStackRegistrar(BaseEvent apiEvent) {
        SipStackRegistrar registrar = NotificationUtil.parseProperties(apiEvent, SipStackRegistrar.class);
        if (registrar != null) {
            // Reads the registrar row again by id; when it no longer exists, clients get a reload
            // notification instead of a single item.
            Optional<SipStackRegistrar> sipStackRegistrarOpt = sipStackRegistrarDao.findById(registrar.getId());
            if (sipStackRegistrarOpt.isPresent()) {
        	SipStackRegistrar sipStackRegistrar = sipStackRegistrarOpt.get();
        	Optional<AamDev> aamDevOpt = aamDevDao.getDeviceBySipUser(registrar.getUserid());
        	
        	if (aamDevOpt.isPresent()
        		&& aamDevOpt.get().getTypeEnum().equals(DevEType.AXIS_SIP_MIC))
        	{
        	    notifySipMic(aamDevOpt.get(), WsActionType.UPDATED);
        	    
        	}else if(sipStackRegistrar.getUaName() != null
        			&& sipStackRegistrar.getUaName().contains(DevEType.AXIS_C6110.getMn())) {
        	    notifyReload();
        	}
        	
            }else {
        	notifyReload();
            }
        }
    }

    private void processSipStackUsers(BaseEvent apiEvent) {
        SipStackUsers sipStackUsers = NotificationUtil.parseProperties(apiEvent, SipStackUsers.class);
        if (sipStackUsers != null) {
            // The id of the sip_stack_users row serves as the SIP user key for finding the device.
            Optional<AamDev> aamDevOpt = aamDevDao.getDeviceBySipUser(sipStackUsers.getId());
            
            if (aamDevOpt.isPresent()
        	    && aamDevOpt.get().getTypeEnum().equals(DevEType.AXIS_SIP_MIC))
            {
        	notifySipMic(aamDevOpt.get(), WsActionType.UPDATED);
            }
        }
    }

    private void processDisDev(BaseEvent apiEvent) {
        AamDisDev disDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
        if (disDev != null) {
            // The device is looked up by the stringid from the dis-dev row, the same key
            // notifySipMic uses as the MAC.
            Optional<AamDev> aamDevOpt =  aamDevDao.getDevice(disDev.getStringid());
            
            if (aamDevOpt.isPresent()
        	&& aamDevOpt.get().getTypeEnum().equals(DevEType.AXIS_SIP_MIC))
            {
        	// Both connect and disconnect are reported as UPDATED, since the microphone itself
        	// still exists.
        	notifySipMic(aamDevOpt.get(), WsActionType.UPDATED);
            }
        }
    }

    private void processDev(BaseEvent apiEvent) {
        AamDev device = NotificationUtil.parseProperties(apiEvent, AamDev.class);
        if (device != null) {
            // The type is taken from the event payload rather than the database, so the event's
            // own action, including REMOVED, is passed through.
            if (device.getTypeEnum().equals(DevEType.AXIS_SIP_MIC)) {
        	
        	notifySipMic(device, apiEvent.getAction());
            }
        }
    }

    /**
     * Builds the payload for one microphone. For REMOVED it sends an object that holds only the
     * MAC. For any other action it replaces that object with the full JSON from SipMicService,
     * found by the device's stringid. If that lookup throws NoRecordException, nothing is sent.
     */
    private void notifySipMic(AamDev device, WsActionType actionType) {
        try {
            SipMicJson data = new SipMicJson();
            // The MAC is set first, so a removal payload still identifies the microphone by the
            // same key that isSimilarEvent compares.
            data.setMac(JsonNullable.of(device.getStringid()));
            if (!actionType.equals(WsActionType.REMOVED)) {
                data = sipMicService.getSipMic(device.getStringid());
            }
            notify(data, actionType);
        } catch (NoRecordException ignored) {}
    }

}
