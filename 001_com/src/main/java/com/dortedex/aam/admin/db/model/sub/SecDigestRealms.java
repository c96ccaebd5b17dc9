package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SecDigestRealmsBase;

import lombok.ToString;

/**
 * Extends properties from {@link SecDigestRealmsBase}.
 */
@ToString(callSuper = true)
public class SecDigestRealms extends SecDigestRealmsBase {
}
