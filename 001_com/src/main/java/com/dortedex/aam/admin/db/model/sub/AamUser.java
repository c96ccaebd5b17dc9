package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUserBase;

import lombok.ToString;

/**
 * Extends properties from {@link AamUserBase}.
 */
@ToString(callSuper = true)
public class AamUser extends AamUserBase {
}
