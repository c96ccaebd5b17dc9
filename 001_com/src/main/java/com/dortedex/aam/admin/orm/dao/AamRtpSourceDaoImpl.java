/*
 * Reads and writes RTP source rows through the nnmapper Relation API, with every method building
 * its own Relation against the injected DSConf, so no query state is kept between calls. Saving
 * and deleting touch only the AamRtpSource row, while the id lookup also loads its AamRtpSourcePt
 * rows. The two destination queries append hand-written join SQL whose aliases ars, ads and arsp
 * match the aliases given to the Relation and its joins.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamRtpSourceDaoImpl implements AamRtpSourceDao {

    private final DSConf dsConf;

    public AamRtpSourceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamRtpSource saveAamRtpSource(AamRtpSource aamRtpSource) {
        // Null fields are not inserted, and originport is also listed by name when it is null so
        // the insert leaves that column out.
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class).withNonInsertableNulls();
        ArrayList<String> noninsertableFields = new ArrayList<>();
        if (aamRtpSource.getOriginport() == null) {
            noninsertableFields.add("originport");
        }
        rel.withNonInsertableFields(noninsertableFields.toArray(new String[noninsertableFields.size()]));
        rel.save(dsConf, aamRtpSource);
        // Returns the same object that was passed in, not one reloaded from the database.
        return aamRtpSource;
    }

    @Override
    public void deleteAamRtpSource(int id) {
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class);
        rel.deleteOneById(dsConf, id);
    }

    @Override
    public AamRtpSource getAamRtpSource(Integer id) {
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class).withJoins(new ToMany(AamRtpSourcePt.class).withAlias("arsp"));
        AamRtpSource aamRtpSource = rel.loadOneById(dsConf, id);
        return aamRtpSource;
    }

    @Override
    public List<AamRtpSource> getAamRtpDestinations() {
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class).withAlias("ars").withJoins(new ToOne(AamDevSink.class).withAlias("ads"), new ToMany(AamRtpSourcePt.class).withAlias("arsp"));
        // Inner joins keep only sources that have an aam_dev_sink row of type 32 pointing at them
        // through propid and at least one aam_rtp_source_pt row.
        return rel.selectMany(dsConf, "join aam_dev_sink ads on ars.id = ads.propid and ads.type = 32 join aam_rtp_source_pt arsp on arsp.sourceid = ars.id");
    }

    @Override
    public AamRtpSource getAamRtpDestination(int id) {
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class).withAlias("ars").withJoins(new ToOne(AamDevSink.class).withAlias("ads"), new ToMany(AamRtpSourcePt.class).withAlias("arsp"));
        // Uses the same joins as the list query, but takes the sink type from
        // NetspkEAamSinkType.RTP and binds a named :id parameter. An id with no matching sink or
        // aam_rtp_source_pt row therefore gives no result.
        return rel.selectOne(dsConf, "join aam_dev_sink ads on ars.id = ads.propid and ads.type = " + NetspkEAamSinkType.RTP.getCode() +
                " join aam_rtp_source_pt arsp on arsp.sourceid = ars.id where ars.id=:id", Map.of("id", id));
    }

    @Override
    public List<AamRtpSource> getAll() {
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class);
        return rel.loadManyAll(dsConf);
    }

    @Override
    public List<AamRtpSource> getByPort(int port) {
        Relation<AamRtpSource> rel = new Relation<>(AamRtpSource.class);
        // Matches on the port column only; several rows may share a port, which is why a list is
        // returned.
        return rel.loadManyByFields(dsConf, Map.of("port", port));
    }

}
