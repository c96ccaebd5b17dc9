package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.BasicNotificationEvent;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.SchedulerSender;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SchedulerNotificationProducer extends EventCache<BasicNotificationEvent> {

    private final SchedulerSender schedulerSender;
    private boolean running = false;

    SchedulerNotificationProducer(SchedulerSender schedulerSender) {
        this.schedulerSender = schedulerSender;
        eventCache = new ArrayList<>();
    }

    /**
     * Async: waits msWaitTime so events batch into one "update" message, which is sent even if
     * none arrived.
     */
    @Async
    @SneakyThrows
    @Override
    public void startWaitingForMoreMessages(int msWaitTime) {
        running = true;
        Thread.sleep(msWaitTime);
        final JsonRpcNotification<List<BasicNotificationEvent>> resultNotif =
                new JsonRpcNotification<>();
        resultNotif.setMethod("update");
        resultNotif.setParams(eventCache);
        schedulerSender.sendMessage(resultNotif);
        eventCache = new ArrayList<>();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the live list, not a copy. It is replaced after each send, so a held reference no
     * longer sees new events.
     */
    public List<BasicNotificationEvent> getEventCache() {
        return eventCache;
    }
}
