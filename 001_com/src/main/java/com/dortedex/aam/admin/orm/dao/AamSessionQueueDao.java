/*
 * Declares reading the default session queue and saving queues. Which queue is the default depends
 * only on the ids of the stored queues.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;

/**
 * Session queues of the engine.
 */
public interface AamSessionQueueDao {
    /**
     * The queue with the lowest id. Throws NoRecordException when there is none.
     */
    AamSessionQueue getDefaultQueue();

    void save(AamSessionQueue aamSessionQueue);
}
