/*
 * Declares reading the auto-update status and two separate writes, one for the check period and
 * one for the last check time with the version found.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.AutoUpdateStatus;

import java.time.LocalDateTime;

/**
 * The single row of auto_update: check period and the result of the last update check.
 */
public interface AutoUpdateDao {

    AutoUpdateStatus getStatus();

    void saveCheckPeriod(int checkPeriod);

    void saveCheck(LocalDateTime lastCheck, String availableVersion);
}
