/*
 * Reads and saves media_rtp_interface rows through an unaliased relation.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaRtpInterfaceDaoImpl implements MediaRtpInterfaceDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<MediaRtpInterface> relation = new Relation<>(MediaRtpInterface.class);

    @Override
    public List<MediaRtpInterface> getAll() {
        // Loads every row, with no filter and no explicit order.
        return relation.loadManyAll(dsConf);
    }

    @Override
    public Optional<MediaRtpInterface> findByVirtaddr(int virtaddr) {
        // The virtual address is the id of the row, so the id lookup serves as the lookup by
        // address; a missing row gives an empty Optional.
        return relation.loadOneByIdOpt(dsConf, virtaddr);
    }

    @Override
    public void save(MediaRtpInterface mediaRtpInterface) {
        relation.save(dsConf, mediaRtpInterface);
    }
}
