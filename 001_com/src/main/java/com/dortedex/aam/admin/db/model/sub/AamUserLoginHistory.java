package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUserLoginHistoryBase;

import lombok.ToString;

/**
 * Extends properties from {@link AamUserLoginHistoryBase}.
 */
@ToString(callSuper = true)
public class AamUserLoginHistory extends AamUserLoginHistoryBase {
}
