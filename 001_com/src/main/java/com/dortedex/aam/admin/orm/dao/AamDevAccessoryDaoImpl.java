/*
 * Data access for device accessories through the nnmapper Relation API. Reads go through
 * fullRelation plus JOIN_SQL, which together attach the device with its dis-dev entry, the
 * accessory stat, the controls and the zone links with their zones. The two must keep the same
 * table aliases so that joined columns land in the right nested objects. findByDevId and
 * deleteById use the plain relation without joins. save builds its own relation that covers the
 * controls and zone links only. findAllByTypesAndAssigned assembles an optional WHERE clause from
 * the type and assignment filters.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryStat;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamDevAccessoryDaoImpl implements AamDevAccessoryDao {

    /**
     * Data source configuration passed to every select, save and delete call.
     */
    private final DSConf dsConf;
    /**
     * Left joins keep accessories that lack a device, stat, controls or zone links; the aliases
     * ad, add, adas, adac, aza and az must match those in fullRelation.
     */
    private static final String JOIN_SQL = "left join aam_dev ad on ad.id=ada.devid left join aam_dis_dev add on add.stringid=ad.stringid left join aam_dev_accessory_stat adas on adas.accessoryid=ada.id left join aam_dev_accessory_control adac on adac.accessoryid=ada.id left join aam_zone_accessory aza on aza.accessoryid=ada.id left join aam_zone az on aza.zoneid=az.id";

    public AamDevAccessoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    /**
     * Alias-only mapping of the accessory table, used where no joined data is needed.
     */
    Relation<AamDevAccessory> relation = new Relation<>(AamDevAccessory.class)
            .withAlias("ada")
            .withNonInsertableNulls();

    /**
     * Nested mapping for JOIN_SQL: the device carries its dis-dev, and zone links carry their
     * zone; controls and zone links are to-many, so one accessory may span several result rows.
     */
    Relation<AamDevAccessory> fullRelation = new Relation<>(AamDevAccessory.class)
            .withAlias("ada")
            .withJoins(new Join[]{
                    new ToOnePrim<>(AamDev.class).withAlias("ad").withJoins(new Join[]{
                            new ToOne<>(AamDisDev.class).withAlias("add")}),
                    new ToOnePrim<>(AamDevAccessoryStat.class).withAlias("adas"),
                    new ToMany<>(AamDevAccessoryControl.class).withAlias("adac"),
                    new ToMany<>(AamZoneAccessory.class).withAlias("aza").withJoins(new Join[]{
                            new ToOnePrim<>(AamZone.class).withAlias("az")
                    })
            });

    /**
     * The relation is built on each call; only controls and zone links, both with
     * withDeleteOrphan, are joined, so the device and stat are not written here.
     */
    @Override
    public void save(AamDevAccessory aamDevAccessory) {
        //NOTE: dev is excluded from processing here since it is responsibility of AamDev
        Relation<AamDevAccessory> saveRelation = new Relation<>(AamDevAccessory.class)
                .withAlias("ada")
                .withJoins(new Join[]{
                        new ToMany<>(AamDevAccessoryControl.class).withAlias("adac").withDeleteOrphan(),
                        new ToMany<>(AamZoneAccessory.class).withAlias("aza").withDeleteOrphan()
                });
        saveRelation.save(dsConf, aamDevAccessory);
    }

    @Override
    public List<AamDevAccessory> findAll() {
        // The query has no WHERE clause, so every accessory is returned with its joined data.
        return fullRelation.selectMany(dsConf, JOIN_SQL);
    }

    /**
     * Finds all accessories by type and existence or nonexistence of bind to volume zone
     * @param types accessory types to match, all types when null or empty
     * @param assigned whether the accessory is bound to a volume zone, any when null
     * @return list of accessory
     */
    @Override
    public List<AamDevAccessory> findAllByTypesAndAssigned(NetspkEAamAccessoryType[] types, Boolean assigned) {
        //filter depend on types and assigned
        String whereString = null;
        // Holds only the types list; the zone type code is concatenated into the SQL text instead.
        Map<String, Object> parameterMap = new HashMap<>();
        // A null or empty array adds no type filter.
        if (types != null && types.length > 0) {
            whereString = " where ada.type in (:types) ";
            parameterMap.put("types", Arrays.stream(types)
                    .map(NetspkEAamAccessoryType::getCode)
                    .toList()
            );
        }
        // Looks for a VOLUME zone among the zones linked to the accessory; links to zones of other
        // types do not count as assigned.
        if (assigned != null) {
            String baseWhereCondition = " exists(select zone1.id from aam_zone zone1 where zone1.id in " +
                    "(select zoneacc1.zoneid from aam_zone_accessory zoneacc1 where zoneacc1.accessoryid = ada.id) " +
                    "and zone1.type = " + NetspkEAamZoneType.VOLUME.getCode() + " )";
            // Example: types {A} with assigned false gives " where ada.type in (:types)  and not
            // exists(...)"; with no types, assigned true gives " where  exists(...)".
            if (assigned.equals(true)) {
                if (whereString == null) {
                    whereString = " where " + baseWhereCondition;
                } else {
                    whereString = whereString + " and " + baseWhereCondition;
                }
            } else {
                if (whereString == null) {
                    whereString = " where not " + baseWhereCondition;
                } else {
                    whereString = whereString + " and not " + baseWhereCondition;
                }
            }
        }
        List<AamDevAccessory> result;
        // With no filters at all, this behaves exactly like findAll.
        if (whereString == null) {
            result = this.findAll();
        } else {
            result = fullRelation.selectMany(dsConf, JOIN_SQL + whereString, parameterMap);
        }
        return result;
    }

    @Override
    public AamDevAccessory findById(Integer accessoryId) {
        // Loads the accessory with all joined data by its primary key.
        return fullRelation.selectOne(dsConf, JOIN_SQL + " where ada.id=:accessoryId", Map.of("accessoryId", accessoryId));
    }

    @Override
    public AamDevAccessory findByDevId(Integer devId) {
        // Uses the plain relation, so the result has no device, stat, controls or zone data
        // loaded.
        return relation.selectOne(dsConf, " where ada.devId=:devId", Map.of("devId", devId));
    }

    @Override
    public void deleteById(Integer accessoryId) {
        // Deletes through the plain relation, which has no joins, so only the accessory row is
        // targeted by this call.
        relation.deleteOneById(dsConf, accessoryId);
    }
}
