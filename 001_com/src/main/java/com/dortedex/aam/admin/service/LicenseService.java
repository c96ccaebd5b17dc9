package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.ComputerIdJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.LicenseStateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseWrapperJson;
import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;

/**
 * Licence state and licence files. The outside licence manager validates uploads and writes the
 * state to the lic_* tables; this service only reads it and hands uploads over.
 */
public interface LicenseService {

    /**
     * The current state; never null. Without a licence the status is INVALID.
     */
    LicenseStateJson getLicenseState();

    /**
     * Description of this system, downloaded as license.json to obtain a licence.
     */
    LicenseWrapperJson getLicense();

    /**
     * The newest licence the manager accepted, as uploaded; empty when there is none.
     */
    byte[] findBestLicenseFile();

    /**
     * Null when the host has no machine id.
     */
    ComputerIdJson getComputerId();

    /**
     * Hands the licence text to the licence manager and returns the id of its lic_sources_installed
     * row. Throws IllegalArgumentException for an empty text.
     */
    Integer upload(String licenseText);

    /**
     * Null when there is no such upload.
     */
    LicSourcesInstalled loadLicense(Integer sourceId);
}
