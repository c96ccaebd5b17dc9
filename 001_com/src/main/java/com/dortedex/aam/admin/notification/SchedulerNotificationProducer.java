/*
 * Collects scheduler events and sends them in batches as one JSON-RPC "update" notification.
 * Callers add events to the shared cache and call startWaitingForMoreMessages. The first call
 * opens a wait window, and events added during it join the same batch. The running flag, guarded
 * by the cache's lock, allows one window at a time.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.BasicNotificationEvent;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.SchedulerSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SchedulerNotificationProducer extends EventCache<BasicNotificationEvent> {

    private final SchedulerSender schedulerSender;
    /**
     * Volatile so isRunning sees the latest value without taking the lock; it is only written
     * inside synchronized(eventCache).
     */
    private volatile boolean running = false;

    SchedulerNotificationProducer(SchedulerSender schedulerSender) {
        this.schedulerSender = schedulerSender;
        // A synchronized list locks on itself, so its own adds and the synchronized(eventCache)
        // blocks below exclude each other.
        eventCache = Collections.synchronizedList(new ArrayList<>());
    }

    @Async
    @SneakyThrows
    @Override
    public void startWaitingForMoreMessages(int msWaitTime) {
        // Check and set in one lock: a second call during a window returns at once, and its events
        // are sent with the pending batch.
        synchronized (eventCache) {
            if (running) {
                return;
            }
            running = true;
        }
        // Sleeps outside the lock so events can still be added; with 500, everything added in the
        // next half second is sent together.
        Thread.sleep(msWaitTime);
        final List<BasicNotificationEvent> batch;
        // Copy, clear and reset in one step, so no event added between copy and clear is lost, and
        // the next call opens a fresh window.
        synchronized (eventCache) {
            batch = new ArrayList<>(eventCache);
            eventCache.clear();
            running = false;
        }
        final JsonRpcNotification<List<BasicNotificationEvent>> resultNotif =
                new JsonRpcNotification<>();
        resultNotif.setMethod("update");
        resultNotif.setParams(batch);
        schedulerSender.sendMessage(resultNotif);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the live list, not a copy. It is cleared after each batch is taken, so a held
     * reference sees only events not yet sent.
     */
    public List<BasicNotificationEvent> getEventCache() {
        return eventCache;
    }
}
