/*
 * Mutable model of a scheduler calendar entry: a start time and length, linked by schedulerid and
 * timeid, with deleted and exception flags; Lombok adds accessors and toString.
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
public class DbItfSchedulerCalendarBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer length;
    protected Integer schedulerid;
    protected LocalDateTime starttime;
    protected Integer timeid;
    protected String name;
    protected Boolean deleted;
    protected Boolean exception;
}
