/*
 * Scheduler calendar row linked to its scheduler through its own schedulerid and to a colour map
 * whose objectid equals this row's id.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfSchedulerCalendarBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DbItfSchedulerCalendar extends DbItfSchedulerCalendarBase {

	@Assoc(fkHere = "schedulerid")
	private DbItfSchedulers scheduler;

	@Assoc(fkThere = "objectid=id")
	private AamColourMap colourMap;
}
