/*
 * Gives one time window of a scheduler (schedulerid): a start hour and minute, a length, relative
 * start and end offsets, and codes for how the start and end are set. timehourstart 7 with
 * timeminstart 30 starts at 07:30.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DbItfSchedulerTimesBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer schedulerid;
    protected Integer timehourstart;
    protected Integer timeminstart;
    protected Integer length;
    protected Integer relativestartoffset;
    protected Integer relativeendoffset;
    protected Integer timeschedstarttype;
    protected Integer timeschedendtype;
}
