package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods related to {@link AamProp} and {@link AamPropCategory}.
 */
public class PropCategoryUtil {

    /**
     * Holds only static helpers, so instances are never created.
     */
    private PropCategoryUtil() {
    }

    /**
     * Same as the three-argument form with mute enabled.
     */
    public static void createAndSaveProp(AamZone zone, AamPropDao aamPropDao) {
        createAndSaveProp(zone, aamPropDao, true);
    }

    /**
     * Does nothing if the zone already has a prop, so repeated calls create one prop at most. The
     * prop is saved before it is attached to the zone, and the zone id is read here, so the zone
     * should already have its id.
     */
    public static void createAndSaveProp(AamZone zone, AamPropDao aamPropDao, Boolean muteEnable) {
        if (zone.getAamProp() == null) {
            AamProp prop = new AamProp();
            prop.setObjecttypeEnum(NetspkEAamPropType.ZONE);
            prop.setObjectid(zone.getId());
            prop.setMuteenable(muteEnable);
            aamPropDao.saveAamProp(prop);
            zone.setAamProp(prop);
        }
    }

    public static void createAndSaveProp(AamZone zone, AamPropDao aamPropDao, AamPropCategoryDao propCategoryDao,
            AamCategoryDao categoryDao) {
        createAndSaveProp(zone, aamPropDao, propCategoryDao, categoryDao, true);
    }

    public static void createAndSaveProp(AamZone zone, AamPropDao aamPropDao, AamPropCategoryDao propCategoryDao,
            AamCategoryDao categoryDao, Boolean muteEnable) {
        // Categories are created only when this call created the prop; an existing prop and its
        // categories are left as they are.
        if (zone.getAamProp() == null) {
            createAndSaveProp(zone, aamPropDao, muteEnable);
            createAndSaveCategoriesForProp(zone, zone.getAamProp(), propCategoryDao, categoryDao);
        }
    }

    /**
     * Creates records for zone's prop - records for each existing categories for given prop.
     * If prop already contains some {@link AamPropCategory} records, any new records are not created.
     * 
     * <p>
     * Note: Currently categories are applied only to physical zones record. If zone is not
     * {@link NetspkEAamZoneType#PHYSICAL}, the method does nothing.
     * </p>
     */
    public static void createAndSaveCategoriesForProp(AamZone zone, AamProp prop, AamPropCategoryDao propCategoryDao,
            AamCategoryDao categoryDao) {
        // A null list and an empty list both count as having no categories. A non-physical zone,
        // or a prop that already has entries, gets nothing new.
        if (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL
                && (prop.getAamPropCategories() == null || prop.getAamPropCategories().isEmpty())) {
            List<AamCategory> categories = categoryDao.getAll();
            // The list must exist before createPropCategory appends to it.
            prop.setAamPropCategories(new ArrayList<>());
            categories.forEach(category -> createAndStorePropCategory(prop, category, propCategoryDao));
        }
    }

    /**
     * Creates record for given volume zone and prop to create records for connected categories.
     * Details for these {@link AamPropCategory} records copied from given {@code prototype}.
     */
    public static void createAndSaveCategoriesForVolume(AamZone zone, List<NetspkEAamSourceCategory> categoryTypes,
            AamPropCategory prototype, AamPropCategoryDao propCategoryDao, AamCategoryDao categoryDao) {
        // Unlike the physical variant, the prop's category list is replaced without checking, so
        // earlier entries drop out of the list. Nothing here deletes them.
        if (zone.getTypeEnum() == NetspkEAamZoneType.VOLUME && zone.getAamProp() != null && categoryTypes != null
                && !categoryTypes.isEmpty()) {
            // Only categories whose type is listed are used; a listed type with no matching
            // category adds nothing.
            List<AamCategory> categories = categoryDao.getAll().stream()
                    .filter(category -> categoryTypes.contains(category.getTypeEnum()))
                    .toList();

            AamProp prop = zone.getAamProp();
            prop.setAamPropCategories(new ArrayList<>());
            categories.forEach(
                    category -> createAndStorePropCategory(prop, category, prototype, propCategoryDao));
        }
    }

    /**
     * Creates record for given volume zone and prop to create records for connected categories.
     * Details for these {@link AamPropCategory} records copied from given {@code prototype}.
     */
    public static void createCategoriesForVolume(AamZone zone, List<NetspkEAamSourceCategory> categoryTypes,
            AamPropCategory prototype, AamCategoryDao categoryDao) {
        // Builds the same records as createAndSaveCategoriesForVolume but saves none of them, so
        // the caller must persist them.
        if (zone.getTypeEnum() == NetspkEAamZoneType.VOLUME && zone.getAamProp() != null && categoryTypes != null
                && !categoryTypes.isEmpty()) {
            List<AamCategory> categories = categoryDao.getAll().stream()
                    .filter(category -> categoryTypes.contains(category.getTypeEnum()))
                    .toList();

            AamProp prop = zone.getAamProp();
            prop.setAamPropCategories(new ArrayList<>());
            categories.forEach(
                    category -> createPropCategory(prop, category, prototype));
        }
    }

    /**
     * Uses a prototype with no volume values and the DEFAULT mute code.
     */
    private static void createAndStorePropCategory(AamProp prop, AamCategory category,
            AamPropCategoryDao propCategoryDao) {
        createAndStorePropCategory(prop, category, preparePrototype(), propCategoryDao);
    }

    private static void createAndStorePropCategory(AamProp prop, AamCategory category, AamPropCategory prototype,
            AamPropCategoryDao propCategoryDao) {
        AamPropCategory propCategory = createPropCategory(prop, category, prototype);
        propCategoryDao.save(propCategory);
    }

    /**
     * Links both ways: the record points to the prop and category, and the prop's list receives
     * the record. The list must be non-null, and prop.getId() is copied, so the prop should
     * already be saved.
     */
    private static AamPropCategory createPropCategory(AamProp prop, AamCategory category, AamPropCategory prototype) {
        AamPropCategory propCategory = new AamPropCategory();
        propCategory.setAamCategory(category);
        propCategory.setAamProp(prop);
        propCategory.setCategoryid(category.getId());
        propCategory.setPropid(prop.getId());
        // optional settings
        if (prototype.getMinvolume() != null && prototype.getMaxvolume() != null) {
            propCategory.setMinvolume(prototype.getMinvolume());
            propCategory.setMaxvolume(prototype.getMaxvolume());
        }
        propCategory.setVolume(prototype.getVolume());
        propCategory.setDefvolume(prototype.getDefvolume());
        propCategory.setMute(prototype.getMute());

        // assign created entity to property
        prop.getAamPropCategories().add(propCategory);
        return propCategory;
    }

    /**
     * Creates {@link AamPropCategory} to be used as prototype for newly created {@link AamProp}.
     * Result object serves only as a data holder for values set on created entities.
     */
    public static AamPropCategory preparePrototype(Integer minOffset, Integer maxOffset, Integer currentOffset,
            Integer defaultOffset, Boolean mute) {
        AamPropCategory result = new AamPropCategory();
        result.setMinvolume(minOffset);
        result.setMaxvolume(maxOffset);
        result.setVolume(currentOffset);
        result.setDefvolume(defaultOffset);
        // Mute has three states. Null maps to the DEFAULT code, not to FALSE.
        if (mute == null) {
            result.setMute(NetspkEAamDefaultBool.DEFAULT.getCode());
        } else if (mute) {
            result.setMute(NetspkEAamDefaultBool.TRUE.getCode());
        } else {
            result.setMute(NetspkEAamDefaultBool.FALSE.getCode());
        }

        return result;
    }

    /**
     * Creates {@link AamPropCategory} with volume values set to {@code null} and mute set to default.
     * Produced entity does not relate to any prop or category. Result object serves only as
     * a data holder for values set on created entities.
     */
    public static AamPropCategory preparePrototype() {
        return preparePrototype(null, null, null, null, null);
    }
}
