/*
 * Pairs a read and a write call for each settings area (audio, libraries, calendar, proxy, site
 * API), and each pair exchanges one JSON type from the v1 global settings controller package. Only
 * updateAudio declares a checked Exception, so its callers must catch it or declare it themselves.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSAudioJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSCalendarJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSLibrariesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSSiteApiJson;

/**
 * Global settings of the server: audio, libraries, calendar, proxy and the site API.
 */
public interface GlobalSettingsService {

    void updateAudio(GSAudioJson gsAudioJson) throws Exception;

    GSAudioJson getAudio();

    GSLibrariesJson getLibraries();

    void updateLibraries(GSLibrariesJson gsLibrariesJson);

    GSCalendarJson getCalendar();

    void updateCalendar(GSCalendarJson gsCalendarJson);

    GSProxyJson getProxy();

    void updateProxy(GSProxyJson proxyJson);

    GSSiteApiJson getSiteApi();

    void updateSiteApi(GSSiteApiJson gsSiteApiJson);
}
