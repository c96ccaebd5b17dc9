package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackNetifAccountStateBase;

import lombok.ToString;

/**
 * Extends properties from {@link SipStackNetifAccountStateBase}.
 */
@ToString(callSuper = true)
public class SipStackNetifAccountState extends SipStackNetifAccountStateBase {
}
