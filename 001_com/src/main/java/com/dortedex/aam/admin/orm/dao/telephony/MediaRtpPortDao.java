package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;

/**
 * RTP settings of ports (media_rtp_port), keyed by virtual address.
 */
public interface MediaRtpPortDao {
    /**
     * Throws NoRecordException when the port has no RTP settings.
     */
    MediaRtpPort getMediaRtpPort(int virtaddr);
    /**
     * Updates the row of the port, or inserts it when missing.
     */
    void saveRtpPort(MediaRtpPort mediaRtpPort);
}
