/*
 * Both reads run in read-only transactions over two DAOs. getSite loads the site together with its
 * prop to fill in the name and mute. listVolumes finds the SITE prop by site id and turns each of
 * its category rows into a gain offset and a mute keyed by category. Stored mute codes go through
 * one shared enum converter.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.CategoryVolumeShortJson;
import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads sites and the volumes of their SITE prop.
 */
@Service
public class SiteServiceImpl implements SiteService {

    /**
     * Converts stored mute codes into NetspkEAamDefaultBool; built once and shared by both
     * methods.
     */
    private static final EnumConverterBase<NetspkEAamDefaultBool> DEFAULT_BOOL =
            new EnumConverterBase<>(NetspkEAamDefaultBool.class);

    private final AamSiteDao aamSiteDao;
    private final AamPropDao aamPropDao;

    public SiteServiceImpl(AamSiteDao aamSiteDao, AamPropDao aamPropDao) {
        this.aamSiteDao = aamSiteDao;
        this.aamPropDao = aamPropDao;
    }

    @Override
    @Transactional(readOnly = true)
    public SiteJson getSite(int siteId) {
        AamSite aamSite = aamSiteDao.getAamSiteWithProp(siteId);
        if (aamSite == null) {
            return null;
        }
        SiteJson siteJson = new SiteJson();
        siteJson.setId(aamSite.getId());
        siteJson.setName(aamSite.getName());
        // Without a prop the muted field is left unset rather than set to DEFAULT.
        if (aamSite.getAamProp() != null) {
            siteJson.setMuted(DEFAULT_BOOL.convertToEntityAttribute(aamSite.getAamProp().getMute()));
        }
        return siteJson;
    }

    @Override
    @Transactional(readOnly = true)
    public SiteVolumesJson listVolumes(int siteId) {
        // An EnumMap keeps the categories in enum order; when two rows name the same category, the
        // later row wins.
        Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes = new EnumMap<>(NetspkEAamSourceCategory.class);
        // A missing prop still gives a result that carries the site id, only with no volumes.
        AamProp aamProp = aamPropDao.findByObjectIdAndObjectType(siteId, NetspkEAamPropType.SITE.getCode()).orElse(null);
        if (aamProp != null && aamProp.getAamPropCategories() != null) {
            for (AamPropCategory propCategory : aamProp.getAamPropCategories()) {
                // Rows with no category, or with a null category type, are left out.
                if (propCategory.getAamCategory() == null || propCategory.getAamCategory().getTypeEnum() == null) {
                    continue;
                }
                CategoryVolumeShortJson volume = new CategoryVolumeShortJson();
                // Hundredths of dB, as stored.
                volume.setGainOffset(propCategory.getVolume());
                volume.setMuted(DEFAULT_BOOL.convertToEntityAttribute(propCategory.getMute()));
                volumes.put(propCategory.getAamCategory().getTypeEnum(), volume);
            }
        }
        SiteVolumesJson siteVolumesJson = new SiteVolumesJson();
        siteVolumesJson.setSiteId(siteId);
        siteVolumesJson.setVolumes(volumes);
        return siteVolumesJson;
    }
}
