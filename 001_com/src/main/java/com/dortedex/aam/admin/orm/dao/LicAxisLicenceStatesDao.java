package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;

import java.util.Optional;

/**
 * Licence states (lic_axis_licence_states) written by the licence manager.
 */
public interface LicAxisLicenceStatesDao {
    /**
     * The state row of the active node, else the first row; empty when the table is empty.
     */
    Optional<LicAxisLicenceStates> getCurrent();
}
