package com.dortedex.aam.admin.notification;

import java.util.List;

/**
 * Events collected for a while and then sent at once.
 *
 * @param <T> type of the cached events
 */
public abstract class EventCache<T> {
    /**
     * Events waiting to be sent.
     */
    protected List<T> eventCache;

    /**
     * Waits the given time so that further events can be collected, then sends the cache.
     *
     * @param msWaitTime time to wait in milliseconds
     */
    public abstract void startWaitingForMoreMessages(int msWaitTime);
}
