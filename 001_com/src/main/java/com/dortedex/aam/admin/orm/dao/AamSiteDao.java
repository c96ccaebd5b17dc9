/*
 * Declares reading sites (all of them, one by id, or the private leader's site) and saving a site.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSite;

import java.util.List;

/**
 * Sites. Loaded sites carry their SITE prop.
 */
public interface AamSiteDao {
    /**
     * The site of the private leader device (the aam_dev row whose uuid is the global uuid).
     */
    AamSite getPrivateLeaderSite();

    List<AamSite> getAamSites();

    /**
     * Null when there is no such site.
     */
    AamSite getAamSiteWithProp(Integer siteId);

    void saveAamSite(AamSite aamSite);
}
