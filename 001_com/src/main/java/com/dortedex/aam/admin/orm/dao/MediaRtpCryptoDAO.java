package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaRtpCrypto;

/**
 * SRTP crypto suites offered by ports (media_rtp_crypto).
 */
public interface MediaRtpCryptoDAO {
    /**
     * Inserts a new suite row (its generated id is set) or updates an existing one.
     */
    void store(MediaRtpCrypto mediaRtpCrypto);
}
