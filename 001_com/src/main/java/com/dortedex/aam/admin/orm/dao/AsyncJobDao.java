/*
 * Declares how asynchronous jobs are stored: creating a job and getting its id back, looking one
 * up by id, and rewriting an existing one.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AsyncJob;

import java.util.Optional;
import java.util.UUID;

/**
 * Asynchronous jobs (async_job).
 */
public interface AsyncJobDao {
    /**
     * Inserts the job and returns its id; a null id, createdAt or modifiedAt takes the database
     * default.
     */
    UUID create(AsyncJob asyncJob);
    Optional<AsyncJob> findById(UUID id);
    /**
     * Writes every column but id and createdAt; modifiedAt becomes the current time.
     */
    void update(AsyncJob asyncJob);
}
