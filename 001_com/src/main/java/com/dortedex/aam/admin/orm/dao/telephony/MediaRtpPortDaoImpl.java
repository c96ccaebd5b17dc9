/*
 * Loads and saves the RTP settings of a port, using its virtual address as the row id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaRtpPortDaoImpl implements MediaRtpPortDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Null fields are left out on insert so that the column defaults apply.
     */
    private final Relation<MediaRtpPort> relation = new Relation<>(MediaRtpPort.class).withNonInsertableNulls();

    @Override
    public MediaRtpPort getMediaRtpPort(int virtaddr) {
        // Uses a non-Optional load: a port without settings throws instead of returning null.
        return relation.loadOneById(dsConf, virtaddr);
    }

    @Override
    public void saveRtpPort(MediaRtpPort mediaRtpPort) {
        relation.save(dsConf, mediaRtpPort);
    }
}
