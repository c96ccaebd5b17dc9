package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackRegistrarBase;

import lombok.ToString;

/**
 * Extends properties from {@link SipStackRegistrarBase}.
 */
@ToString(callSuper = true)
public class SipStackRegistrar extends SipStackRegistrarBase {
}
