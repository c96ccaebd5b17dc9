package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctStations;

/**
 * Telephony stations (cct_stations).
 */
public interface CctStationDao {
    /**
     * Inserts a new station (its generated id is set) or updates an existing one.
     */
    void saveCctStation(CctStations cctStation);

    /**
     * Throws NoRecordException when there is no such station.
     */
    void delete(Integer id);
}
