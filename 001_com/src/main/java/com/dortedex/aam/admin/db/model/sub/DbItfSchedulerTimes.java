/*
 * Scheduler times row extending DbItfSchedulerTimesBase, with toString printing the inherited
 * fields as well.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfSchedulerTimesBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DbItfSchedulerTimes extends DbItfSchedulerTimesBase {

}
