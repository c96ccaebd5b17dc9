/*
 * Defines a named recurring schedule with start and end dates, an end rule (endtype,
 * endoccurencies), a repeattype and the daily, weekly, monthly and yearly recurrence fields. It
 * also links to opening hours and has a started flag. Its time windows live in
 * DbItfSchedulerTimesBase rows that carry this id as schedulerid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DbItfSchedulersBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
    protected Integer type;
    protected Integer extid;
    protected LocalDateTime startdate;
    protected LocalDateTime enddate;
    protected Integer endtype;
    protected Integer endoccurencies;
    protected Integer repeattype;
    protected Integer dayilyrecure;
    protected Integer weeklyrecure;
    protected Integer weeklydaymask;
    protected Integer monthlyrecure;
    protected Integer monthlydayinmonth;
    protected Integer monthlyweekinmonth;
    protected Integer monthlydaymask;
    protected Integer yearlyrecure;
    protected Integer yearlydayofmonth;
    protected Integer yearlymonth;
    protected Integer yearlyweekinmonth;
    protected Integer yearlydaymask;
    protected Integer openinghoursid;
    protected Boolean started;
}
