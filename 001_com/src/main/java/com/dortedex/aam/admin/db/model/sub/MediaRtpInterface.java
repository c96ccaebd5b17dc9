package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaRtpInterfaceBase;

import lombok.ToString;

/**
 * Extends properties from {@link MediaRtpInterfaceBase}.
 */
@ToString(callSuper = true)
public class MediaRtpInterface extends MediaRtpInterfaceBase {
}
