package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.api.json.SiteVolumesJson;

/**
 * Sites and their volumes.
 */
public interface SiteService {

    /**
     * Null when there is no such site.
     */
    SiteJson getSite(int siteId);

    /**
     * The volume of each source category of the site's SITE prop; an empty map when the site has
     * no prop.
     */
    SiteVolumesJson listVolumes(int siteId);
}
