package com.dortedex.aam.admin.notification.base;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.SubscribeEvent;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.scheduling.annotation.Async;

/**
 * Producer base class used for processing database events and notifying clients about
 * changes in data via WebSocket
 *
 * @param <T> data transfer object type (or entity if DTO is not used) used for notifying web client
 */
@Slf4j
@RequiredArgsConstructor
public abstract class BaseProducer<T> {
    /**
     * Maximum number of events kept in the cache
     */
    @Value("${websocket.topic.notification.limit}")
    private int cacheLimit;

    /**
     * Events waiting to be sent to the subscribers
     */
    private List<NotificationItem<T>> eventCache = new ArrayList<>();

    protected final NotificationSender sender;

    private final SimpUserRegistry simpUserRegistry;

    /**
     * Waits the given time so that further events can be collected, then sends all cached events at once
     *
     * @param msWaitTime time to wait in milliseconds
     */
    @Async
    @SneakyThrows
    public void startWaitingForMoreMessages(int msWaitTime) {
        // Sleeping holds this task back so that events arriving during the wait join the same
        // cache and go out in one message. With @Async, the caller does not block when the call
        // goes through the Spring proxy.
        Thread.sleep(msWaitTime);
        JsonRpcNotification<List<NotificationItem<T>>> resultNotif = null;
        // Locks on the same monitor as process, so the cache is not sent or swapped while an event
        // is being merged into it.
        synchronized (this) {
            if (!eventCache.isEmpty()) {
                resultNotif = new JsonRpcNotification<>();
                resultNotif.setMethod("update");
                resultNotif.setParams(eventCache);
                sender.sendMessage(resultNotif, getTopic());
                // The list is replaced rather than cleared, so the list already handed to the
                // sender is not changed by later events.
                eventCache = new ArrayList<>();
            }
        }
    }

    /**
     * Process received event to client
     *
     * @param event {@link BaseEvent} event obtained from database after processing DB event
     */
    public abstract void processNotify(BaseEvent event);

    /**
     * Gets a list of tables of the database, in which change should be detected
     *
     * @return list of tables' name, in which change should be detected
     */
    public abstract List<String> getTables();

    /**
     * Gets topic used by producer to notify subscriber
     *
     * @return topic used by producer to notify web client
     */
    public abstract String getTopic();

    /**
     * Gets a list of permissions for this producer
     *
     * @return list of permissions
     */
    public abstract SecEPermission[] getPermissions();

    /**
     * @param ni1 first item to check
     * @param ni2 second item to check
     * @return true when both items are similar (meaning, they are of same type and with same id)
     * false otherwise
     */
    protected abstract boolean isSimilarEvent(NotificationItem<T> ni1, NotificationItem<T> ni2);

    /**
     * Obtain event cache where all non-notified changes in data are saved
     *
     * @return a list of all current changes
     */
    protected List<NotificationItem<T>> getEventCache() {
        // Returns the live list, not a copy. It is replaced after every send, so a reference kept
        // across a send goes stale.
        return eventCache;
    }

    /**
     * Check whether there are currently connected clients to this producer's topic
     *
     * @return true - if there exists at least one user subscribed client
     *         false otherwise
     */
    public boolean hasActiveSubscription() {
        // Matches destinations exactly against getTopic(); a wildcard or prefixed subscription
        // does not count.
        return !simpUserRegistry.findSubscriptions(
            simpSubscription -> simpSubscription.getDestination().equals(getTopic())).isEmpty();
    }

    /**
     * Generic processing of event from DB
     *
     * @param dbEvent event received from the database
     * @return true when the event cache was empty and now contains events
     */
    public boolean process(SubscribeEvent dbEvent) {
        // Events without a table, key, properties or recognised action are dropped and return
        // false.
        BaseEvent apiEvent = new BaseEvent();
        String table = dbEvent.getT();
        if (table == null || table.trim().equals("")) {
            return false;
        }

        if (dbEvent.getK() == null) {
            return false;
        }

        String properties = dbEvent.getJ();
        if (properties == null || properties.trim().equals("")) {
            return false;
        }

        WsActionType action = WsActionType.getEnumAction(dbEvent);
        if (action == null) {
            return false;
        }

        // The table name is lower-cased before it reaches processNotify.
        apiEvent.setTable(table.toLowerCase());
        apiEvent.setPrimaryKey(dbEvent.getK());
        apiEvent.setAction(action);
        apiEvent.setProperties(properties);

        boolean moreMessages = false;
        synchronized (this) {
            boolean cacheEmpty = eventCache.isEmpty();
            // While a single reload item is pending, further events are ignored, since the reload
            // covers them.
            if (!isReloadInCache()) processNotify(apiEvent);
            // True only for the event that turns an empty cache non-empty, i.e. the first event of
            // a batch.
            moreMessages = cacheEmpty && !eventCache.isEmpty();
        }
        return moreMessages;
    }

    protected void notify(T data, WsActionType action) {
        notify(data, action, false);
    }

    /**
     * Replaces the pending items with one that asks the clients to reload all data of the topic.
     */
    protected void notifyReload() {
        notify(null, WsActionType.UPDATED, true);
    }

    /**
     * This method changes the cache without locking and relies on the caller holding the lock on
     * this, as process does around processNotify.
     */
    protected void notify(T data, WsActionType action, boolean reloadNeeded) {
        if ((data == null && !reloadNeeded) || isReloadInCache())
            return;

        NotificationItem<T> notif = new NotificationItem<>();
        notif.setData(data);
        notif.setAction(action.toString());
        notif.setTopic(getTopic());
        notif.setReloadNeeded(reloadNeeded);

        // A reload item replaces everything pending and then stays the only item, because later
        // calls return early.
        if (eventCache.isEmpty()) {
            eventCache.add(notif);
        } else if (reloadNeeded) {
            eventCache.clear();
            eventCache.add(notif);
        } else {
            boolean addNotifToCache = false;
            // Scans from newest to oldest and merges only into the most recent similar item. The
            // flag set below means the new item was merged and is not appended.
            for (int i = eventCache.size() - 1; i >= 0; i--) {
                NotificationItem<T> item = eventCache.get(i);
                if (isSimilarEvent(item, notif)) {
                    addNotifToCache = true;
                    if (item.getAction().equals(WsActionType.ADDED.toString())) {
                        if (notif.getAction().equals(WsActionType.REMOVED.toString())) {
                            addNotifToCache = false;
                        } else {
                            // Copies every property from notif onto item, then restores ADDED,
                            // because the client has not yet seen the record. Example: ADDED then
                            // UPDATED for the same id leaves one ADDED item with the newer data.
                            BeanUtils.copyProperties(notif, item);
                            item.setAction(WsActionType.ADDED.toString());
                        }
                    } else if (item.getAction().equals(WsActionType.REMOVED.toString())) {
                        if (notif.getAction().equals(WsActionType.ADDED.toString())) {
                            BeanUtils.copyProperties(notif, item);
                            // REMOVED followed by ADDED collapses into a single UPDATED item.
                            item.setAction(WsActionType.UPDATED.toString());
                        } else if (!notif.getAction().equals(WsActionType.REMOVED.toString())) {
                            addNotifToCache = false;
                        }
                    } else if (item.getAction().equals(WsActionType.UPDATED.toString())) {
                        // The copy includes the action, so UPDATED followed by REMOVED leaves one
                        // REMOVED item.
                        BeanUtils.copyProperties(notif, item);
                    }

                    break;
                }
            }
            // Once the cache holds cacheLimit items, unmerged items are dropped, but merges into
            // existing items still happen.
            if (!addNotifToCache && eventCache.size() < cacheLimit) {
                eventCache.add(notif);
            }
        }
    }

    private boolean isReloadInCache() {
        // A reload is recognised only as the sole item, which the reload branch of notify
        // guarantees.
        return eventCache.size() == 1 && eventCache.get(0).isReloadNeeded();
    }

}
