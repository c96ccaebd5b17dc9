/*
 * Stores the codec rows of ports through a relation aliased mrc, the alias that the SQL fragment
 * of the list query refers to.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpCodec;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaRtpCodecDaoImpl implements MediaRtpCodecDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<MediaRtpCodec> relation = new Relation<>(MediaRtpCodec.class).withAlias("mrc");

    @Override
    public void save(MediaRtpCodec mediaRtpCodec) {
        relation.save(dsConf, mediaRtpCodec);
    }

    @Override
    public List<MediaRtpCodec> loadByVirtaddr(int virtaddr) {
        // Equal priorities fall back to id so the order is stable. E.g. priorities 5, 9 and 5 on
        // ids 1, 2 and 3 come back as ids 2, 1, 3.
        return relation.selectMany(dsConf, "where mrc.virtaddr = :virtaddr order by mrc.priority desc, mrc.id",
                Map.of("virtaddr", virtaddr));
    }

    @Override
    public void delete(Integer id) {
        // Deletes a single row by id, so a missing row throws.
        relation.deleteOneById(dsConf, id);
    }
}
