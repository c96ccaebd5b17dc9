/*
 * Keeps binds between hardware endpoints and device sources. Every read and delete narrows by the
 * AAM_DEV_SOURCE object type, so binds of other object types are never touched. getBinds uses a
 * relation that also loads each bind's endpoint and node. save and the removals build fresh
 * relations on the bind table alone.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfInstances;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;

import cz.nn.netspeaker.common.gen.enums.MediaEHwEndpointBindType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * objectid holds a device source id only together with objecttype AAM_DEV_SOURCE.
 */
@Component
public class MediaHwEndpointBindDaoImpl implements MediaHwEndpointBindDao {

    /**
     * The aliases "mheb", "mhe" and "dii" are used by the SQL in getBinds.
     */
    private static final Relation<MediaHwEndpointBind> RELATION = new Relation<>(MediaHwEndpointBind.class)
            .withAlias("mheb")
            .withJoins(new ToOnePrim<>(MediaHwEndpoint.class).withAlias("mhe"),
                    new ToOnePrim<>(DbItfInstances.class).withAlias("dii"));

    private final DSConf dsConf;

    public MediaHwEndpointBindDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<MediaHwEndpointBind> getBinds(Integer sourceId) {
        // Both joins are left joins, so a bind whose endpoint or node row is missing is still
        // returned. Binds come back in id order.
        return RELATION.selectMany(dsConf, "left join media_hw_endpoint mhe on mhe.id = mheb.endpointid "
                        + "left join db_itf_instances dii on dii.id = mheb.nodeid "
                        + "where mheb.objecttype = :objectType and mheb.objectid = :sourceId order by mheb.id",
                Map.of("objectType", MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode(), "sourceId", sourceId));
    }

    @Override
    public void save(MediaHwEndpointBind mediaHwEndpointBind) {
        // Null fields are left out of the insert, and only the bind row is written.
        new Relation<>(MediaHwEndpointBind.class).withNonInsertableNulls().save(dsConf, mediaHwEndpointBind);
    }

    @Override
    public void removeBind(Integer sourceId, Integer endpointId) {
        // Deletes every bind matching all three fields, so any duplicates of the same source and
        // endpoint go together.
        new Relation<>(MediaHwEndpointBind.class).deleteManyByFields(dsConf, Map.of(
                "objecttype", MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode(),
                "objectid", sourceId,
                "endpointid", endpointId));
    }

    @Override
    public void removeBinds(Integer sourceId) {
        // Drops all binds of the source, whatever their endpoint or node.
        new Relation<>(MediaHwEndpointBind.class).deleteManyByFields(dsConf, Map.of(
                "objecttype", MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode(),
                "objectid", sourceId));
    }
}
