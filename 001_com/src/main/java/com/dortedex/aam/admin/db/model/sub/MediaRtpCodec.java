package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaRtpCodecBase;

import lombok.ToString;

/**
 * Extends properties from {@link MediaRtpCodecBase}.
 */
@ToString(callSuper = true)
public class MediaRtpCodec extends MediaRtpCodecBase {
}
