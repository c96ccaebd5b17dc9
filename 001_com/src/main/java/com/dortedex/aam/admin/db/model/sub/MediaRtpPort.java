package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaRtpPortBase;

import lombok.ToString;

/**
 * Extends properties from {@link MediaRtpPortBase}.
 */
@ToString(callSuper = true)
public class MediaRtpPort extends MediaRtpPortBase {
}
