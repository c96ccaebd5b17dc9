package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaRtpCryptoBase;

import lombok.ToString;

/**
 * Extends properties from {@link MediaRtpCryptoBase}.
 */
@ToString(callSuper = true)
public class MediaRtpCrypto extends MediaRtpCryptoBase {
}
