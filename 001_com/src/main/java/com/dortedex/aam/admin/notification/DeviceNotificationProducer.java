/*
 * Collects device events and sends them to STOMP clients on the devices topic in batches. Events
 * sit in a shared synchronized list exposed by getEventCache. startWaitingForMoreMessages sleeps
 * for the given delay, then takes everything collected as one batch and sends it as a JSON-RPC
 * "update" notification. The running flag is true from the start of a wait until the batch has
 * been taken.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DeviceNotificationProducer  {


    private static final String TOPIC = "/topic/devices";

    private List<ClientEvent> eventCache;

    private final NotificationSender notificationSender;

    /**
     * Declared volatile so that a value written on the async thread is seen by threads calling
     * isRunning.
     */
    private volatile boolean running = false;

    public String getTopic() {
        return TOPIC;
    }

    DeviceNotificationProducer(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
        this.eventCache = Collections.synchronizedList(new ArrayList<>());
    }

    @Async
    @SneakyThrows
    public void startWaitingForMoreMessages(final int msWaitTime) {
        running = true;
        Thread.sleep(msWaitTime);
        List<ClientEvent> batch;
        // The collected events are copied and the list cleared, so events arriving afterwards start a new
        // batch.
        synchronized (eventCache) {
            batch = new ArrayList<>(eventCache);
            eventCache.clear();
            // Reset inside the same lock as the copy and clear, so a caller holding the lock sees
            // the flag and the list change together.
            running = false;
        }
        JsonRpcNotification<List<ClientEvent>> resultNotif = new JsonRpcNotification<>();
        resultNotif.setMethod("update");
        resultNotif.setParams(batch);
        notificationSender.sendMessage(resultNotif, getTopic());
    }

   /**
     * @return list of cached notifications which are sent after some delay
     */
    public List<ClientEvent> getEventCache() {
        return eventCache;
    }

    public boolean isRunning() {
        return running;
    }
}
