/*
 * Loads and saves aam_prop rows together with their category links. Every read goes through
 * relationCategories, whose aliases ap, apc and ac must line up with CATEGORIES_JOIN so that the
 * aam_prop_category rows and their aam_category are attached to each prop. Writes go through
 * relationSave, which has no joins. The lookups by owning object all go through
 * findByObjectIdAndObjectType, and the two wrappers differ only in what a missing prop becomes:
 * null for a zone, NoRecordException for any other lookup.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamPropDaoImpl implements AamPropDao {

    /**
     * Aliases must match those declared on relationCategories.
     */
    private static final String CATEGORIES_JOIN = "left join aam_prop_category apc on apc.propid = ap.id "
            + "left join aam_category ac on ac.id = apc.categoryid ";

    private final DSConf dsConf;

    /**
     * Saves use this join-free relation rather than relationCategories, so only the AamProp entity
     * itself is handed to save.
     */
    private final Relation<AamProp> relationSave = new Relation<>(AamProp.class).withNonInsertableNulls();

    private final Relation<AamProp> relationCategories = new Relation<>(AamProp.class)
            .withAlias("ap")
            .withJoins(new ToMany<>(AamPropCategory.class).withAlias("apc")
                    .withJoins(new ToOnePrim<>(AamCategory.class).withAlias("ac")));

    public AamPropDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void saveAamProp(AamProp aamProp) {
        relationSave.save(dsConf, aamProp);
    }

    @Override
    public AamProp loadPropById(Integer propId) {
        // Map.of rejects a null value, so a null propId fails with NullPointerException before any
        // query runs.
        return relationCategories.selectOne(dsConf, CATEGORIES_JOIN + "where ap.id = :id", Map.of("id", propId));
    }

    @Override
    public AamProp loadPropByZone(Integer zoneId) {
        // The zone's prop is the row with objecttype ZONE and objectid equal to the zone id. A
        // zone with no such row gives null.
        return findByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode()).orElse(null);
    }

    @Override
    public AamProp loadByObjectIdAndObjectType(Integer objectId, Integer objectType) {
        return findByObjectIdAndObjectType(objectId, objectType)
                .orElseThrow(() -> new NoRecordException("No prop of type " + objectType + " for object " + objectId));
    }

    /**
     * With several props for one object the one with the lowest id is taken.
     */
    @Override
    public Optional<AamProp> findByObjectIdAndObjectType(Integer objectId, Integer objectType) {
        // All matching props are loaded with their categories and only the first is kept; no match
        // gives an empty Optional. Example: props 9 and 4 on object 12 with the same type come
        // back as [4, 9], and 4 is returned.
        return relationCategories.selectMany(dsConf,
                CATEGORIES_JOIN + "where ap.objectid = :objectId and ap.objecttype = :objectType order by ap.id",
                Map.of("objectId", objectId, "objectType", objectType)).stream().findFirst();
    }
}
