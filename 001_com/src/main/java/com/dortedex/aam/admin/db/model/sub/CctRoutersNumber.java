package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.CctRoutersNumberBase;

import lombok.ToString;

/**
 * Extends properties from {@link CctRoutersNumberBase}.
 */
@ToString(callSuper = true)
public class CctRoutersNumber extends CctRoutersNumberBase {
}
