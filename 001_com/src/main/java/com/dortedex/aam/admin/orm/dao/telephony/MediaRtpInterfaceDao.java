/*
 * Declares listing, lookup and upsert of RTP interface rows, one row per port virtual address.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;

import java.util.List;
import java.util.Optional;

/**
 * RTP UDP port ranges of ports (media_rtp_interface), keyed by virtual address.
 */
public interface MediaRtpInterfaceDao {
    List<MediaRtpInterface> getAll();
    /**
     * Gives an empty Optional when the port has no row.
     */
    Optional<MediaRtpInterface> findByVirtaddr(int virtaddr);
    /**
     * Updates the row of the port, or inserts it when missing.
     */
    void save(MediaRtpInterface mediaRtpInterface);
}
