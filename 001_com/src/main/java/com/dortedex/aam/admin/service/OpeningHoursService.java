package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.site.OpeningHoursJson;

/**
 * Opening hours of the site and, where set, of single zones (db_itf_opening_hours of their prop).
 * Schedulers can start relative to them.
 */
public interface OpeningHoursService {

    /**
     * Writes only the fields present in the json; the hours are made on first use.
     */
    void updateOpeningHoursForSite(OpeningHoursJson openingHoursJson);

    /**
     * Hours never set give a json with every day closed.
     */
    OpeningHoursJson getOpeningHoursForSite();

    /**
     * As for the site; 404 for an unknown zone.
     */
    void updateOpeningHoursForZone(Integer zoneId, OpeningHoursJson openingHoursJson);

    /**
     * 404 for an unknown zone or a zone without hours of its own.
     */
    OpeningHoursJson getOpeningHoursForZone(Integer zoneId);

    /**
     * 404 for an unknown zone or a zone without hours of its own.
     */
    void deleteOpeningHoursForZone(Integer zoneId);
}
