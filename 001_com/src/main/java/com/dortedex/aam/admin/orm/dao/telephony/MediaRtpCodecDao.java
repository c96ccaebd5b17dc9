package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpCodec;

import java.util.List;

/**
 * Codecs offered by ports (media_rtp_codec).
 */
public interface MediaRtpCodecDao {
    /**
     * Inserts a new codec row (its generated id is set) or updates an existing one.
     */
    void save(MediaRtpCodec mediaRtpCodec);
    /**
     * Codecs of the port, highest priority first.
     */
    List<MediaRtpCodec> loadByVirtaddr(int virtaddr);

    /**
     * Throws NoRecordException when there is no such codec row.
     */
    void delete(Integer id);
}
