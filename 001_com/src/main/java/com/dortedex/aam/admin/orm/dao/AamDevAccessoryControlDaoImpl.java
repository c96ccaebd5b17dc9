/*
 * Stores accessory controls in aam_dev_accessory_control through one relation aliased adac, so
 * every where clause here qualifies its columns with adac. Lookups go through the relation and
 * return rows in a fixed order. The two bulk deletes bypass the relation and run plain SQL through
 * RsCommand, removing every matching row in one statement. loadByZoneAndSource is the only query
 * that reaches other tables: it walks from a control's target to a prop source and then to that
 * source's prop.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamDevAccessoryControlDaoImpl implements AamDevAccessoryControlDao {

    private final DSConf dsConf;

    private final Relation<AamDevAccessoryControl> relation = new Relation<>(AamDevAccessoryControl.class)
            .withAlias("adac");

    public AamDevAccessoryControlDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamDevAccessoryControl aamDevAccessoryControl) {
        relation.save(dsConf, aamDevAccessoryControl);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public Optional<AamDevAccessoryControl> loadByAccessoryIdAndControlId(Integer accessoryId, Integer controlId) {
        // Ordered by id and cut to the first row, so if duplicates exist the lowest id wins and no
        // error is raised.
        return relation.selectMany(dsConf,
                "where adac.accessoryid = :accessoryId and adac.controlid = :controlId order by adac.id",
                Map.of("accessoryId", accessoryId, "controlId", controlId)).stream().findFirst();
    }

    @Override
    public List<AamDevAccessoryControl> loadByAccessoryId(Integer accessoryId) {
        // Sorted by control id, which gives a stable order per accessory.
        return relation.selectMany(dsConf, "where adac.accessoryid = :accessoryId order by adac.controlid",
                Map.of("accessoryId", accessoryId));
    }

    @Override
    public void deleteByAccessoryId(Integer accessoryId) {
        // Removes all the accessory's controls at once; an accessory with no controls just deletes
        // nothing.
        RsCommand.execute(dsConf, "delete from aam_dev_accessory_control where accessoryid = :accessoryId",
                Map.of("accessoryId", accessoryId));
    }

    @Override
    public List<AamDevAccessoryControl> loadByZoneAndSource(Integer zoneId, Integer sourceId) {
        // The targettype check matters because targetid only points at aam_prop_source for
        // PROP_SOURCE targets. The inner joins drop controls whose prop source or prop is gone.
        // Example: a control with targettype PROP_SOURCE and targetid 7 is found for zone 5 and
        // source 3 when prop source 7 has sourceid 3 and propid 2, and prop 2 is the ZONE prop of
        // object 5.
        return relation.selectMany(dsConf,
                "join aam_prop_source aps on aps.id = adac.targetid "
                        + "join aam_prop ap on ap.id = aps.propid "
                        + "where adac.targettype = :propSource and aps.sourceid = :sourceId "
                        + "and ap.objecttype = :zoneType and ap.objectid = :zoneId",
                Map.of("propSource", NetspkEAamControlTargetType.PROP_SOURCE.getCode(),
                        "sourceId", sourceId,
                        "zoneType", NetspkEAamPropType.ZONE.getCode(),
                        "zoneId", zoneId));
    }

    @Override
    public void deleteByTarget(Integer targetType, Integer targetId) {
        // Removes every control pointing at the target in one statement, for example before the
        // target itself is removed; no match deletes nothing.
        RsCommand.execute(dsConf,
                "delete from aam_dev_accessory_control where targettype = :targetType and targetid = :targetId",
                Map.of("targetType", targetType, "targetId", targetId));
    }

    @Override
    public List<AamDevAccessoryControl> loadByTarget(Integer targetType, Integer targetId) {
        // Ordered by id, so repeated calls list controls in the same order.
        return relation.selectMany(dsConf, "where adac.targettype = :targetType and adac.targetid = :targetId "
                + "order by adac.id", Map.of("targetType", targetType, "targetId", targetId));
    }
}
