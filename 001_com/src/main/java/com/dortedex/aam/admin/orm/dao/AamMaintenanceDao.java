package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamMaintenance;

/**
 * Commands queued for the audio engine.
 */
public interface AamMaintenanceDao {
    /**
     * Inserts the command; its id is set afterwards.
     */
    void create(AamMaintenance aamMaintenance);

    /**
     * Null when there is no such command.
     */
    AamMaintenance getById(Integer id);

    /**
     * Throws NoRecordException when the command is already gone.
     */
    void delete(Integer id);
}
