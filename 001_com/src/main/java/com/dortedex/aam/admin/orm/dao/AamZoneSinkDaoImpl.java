/*
 * Implements the zone-sink operations by handing each call to one shared Relation aliased zs, with
 * the injected DSConf passed on every call. The two filtered lists each match a single column,
 * sinkid or zoneid.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneSink;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamZoneSinkDaoImpl implements AamZoneSinkDao {

    private final DSConf dsConf;

    private final Relation<AamZoneSink> relation = new Relation<>(AamZoneSink.class).withAlias("zs");

    public AamZoneSinkDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamZoneSink aamZoneSink) {
        relation.save(dsConf, aamZoneSink);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<AamZoneSink> listAll() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public List<AamZoneSink> listBySinkId(Integer sinkId) {
        // Map.of rejects null values, so a null sinkId throws NullPointerException before any
        // query runs; the same holds for zoneId below.
        return relation.loadManyByFields(dsConf, Map.of("sinkid", sinkId));
    }

    @Override
    public List<AamZoneSink> listByZoneId(Integer zoneId) {
        return relation.loadManyByFields(dsConf, Map.of("zoneid", zoneId));
    }
}
