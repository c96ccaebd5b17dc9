/*
 * Contract for the update check: read the stored status, change how often checks run, or run a
 * check at once and get the refreshed status.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AutoUpdatePatch;
import com.dortedex.aam.admin.api.json.AutoUpdateStatus;

/**
 * Checks an outside update server for a newer version of the server.
 */
public interface AutoUpdateService {

    AutoUpdateStatus getStatus();

    void patchPeriod(AutoUpdatePatch patch);

    /**
     * Asks the update server now; 503 when it cannot be reached.
     */
    AutoUpdateStatus checkNow();
}
