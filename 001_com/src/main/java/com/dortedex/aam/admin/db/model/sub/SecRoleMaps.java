package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SecRoleMapsBase;

import lombok.ToString;

/**
 * Extends properties from {@link SecRoleMapsBase}.
 */
@ToString(callSuper = true)
public class SecRoleMaps extends SecRoleMapsBase {
}
