package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.CctPropertiesBase;

import lombok.ToString;

/**
 * Extends properties from {@link CctPropertiesBase}.
 */
@ToString(callSuper = true)
public class CctProperties extends CctPropertiesBase {
}
