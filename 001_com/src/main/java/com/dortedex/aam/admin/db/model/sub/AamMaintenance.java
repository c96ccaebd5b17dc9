/*
 * Model type for the AamMaintenanceBase columns; adds nothing, and toString includes the inherited
 * fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamMaintenanceBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamMaintenance extends AamMaintenanceBase {
}
