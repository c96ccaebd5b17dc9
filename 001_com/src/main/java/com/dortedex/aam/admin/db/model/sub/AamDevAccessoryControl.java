/*
 * Model type for the AamDevAccessoryControlBase columns; adds nothing, and toString includes the
 * inherited fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevAccessoryControlBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevAccessoryControl extends AamDevAccessoryControlBase {
}
