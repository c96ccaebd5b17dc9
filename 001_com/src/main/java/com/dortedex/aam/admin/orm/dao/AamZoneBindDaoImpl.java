/*
 * Implements AamZoneBindDao with a single relation aliased zb, which the hand-written where and
 * join clauses refer to.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneBind;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamZoneBindDaoImpl implements AamZoneBindDao {

    private final DSConf dsConf;

    private final Relation<AamZoneBind> relation = new Relation<>(AamZoneBind.class).withAlias("zb");

    public AamZoneBindDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamZoneBind aamZoneBind) {
        relation.save(dsConf, aamZoneBind);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<AamZoneBind> listByZoneId(Integer zoneId) {
        // Lists the binds in which zoneId is the parent, whatever the type of the child.
        return relation.selectMany(dsConf, "where zb.zoneid = :zoneId order by zb.id", Map.of("zoneId", zoneId));
    }

    @Override
    public List<AamZoneBind> listPhysicalParent(Integer zoneId) {
        // Joining aam_zone as pz on the parent side lets the filter test the parent's type, so
        // binds from content or other zones to the same child are left out. Example: child 5,
        // bound under physical zone 2 and content zone 8, yields only the bind to 2.
        return relation.selectMany(dsConf,
                "join aam_zone pz on pz.id = zb.zoneid where zb.childid = :zoneId and pz.type = :physical order by zb.id",
                Map.of("zoneId", zoneId, "physical", NetspkEAamZoneType.PHYSICAL.getCode()));
    }
}
