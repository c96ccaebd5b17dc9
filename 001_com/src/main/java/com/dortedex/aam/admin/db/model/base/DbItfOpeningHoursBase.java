/*
 * Defines named weekly opening hours for one prop: a startingday code and, for each weekday, an
 * opening and a closing time. LocalTime holds no date, so a day's times repeat every week. For
 * example, mondayopening 08:00 with mondayclosing 17:00 opens Mondays for nine hours. Schedulers
 * point to a row through openinghoursid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DbItfOpeningHoursBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * The site's or the zone's aam_prop.
     */
    protected Integer propid;
    protected String name;
    protected Integer startingday;
    /**
     * Opening and closing time of each day; both null means closed that day.
     */
    protected LocalTime mondayopening;
    protected LocalTime mondayclosing;
    protected LocalTime tuesdayopening;
    protected LocalTime tuesdayclosing;
    protected LocalTime wednesdayopening;
    protected LocalTime wednesdayclosing;
    protected LocalTime thursdayopening;
    protected LocalTime thursdayclosing;
    protected LocalTime fridayopening;
    protected LocalTime fridayclosing;
    protected LocalTime saturdayopening;
    protected LocalTime saturdayclosing;
    protected LocalTime sundayopening;
    protected LocalTime sundayclosing;
}
