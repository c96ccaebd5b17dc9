/*
 * Holds an opening-hours schedule as JSON: a name, a starting day and one entry per weekday, plus
 * a record of which properties were set. Each setter adds its Fields constant to dirtyFields
 * before storing the value. isDirtyField can therefore tell a property explicitly set to null from
 * one never assigned. When Jackson deserializes through these setters, only the keys present in
 * the payload become dirty.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;
import lombok.Setter;

/**
 * A converted JSON representation of a opening hours.
 */
@Getter
@Setter
public class OpeningHoursJson {

    private String name;

    private Integer startingDay;

    private OpeningHoursDayJson monday;

    private OpeningHoursDayJson tuesday;

    private OpeningHoursDayJson wednesday;

    private OpeningHoursDayJson thursday;

    private OpeningHoursDayJson friday;

    private OpeningHoursDayJson saturday;

    private OpeningHoursDayJson sunday;

    /**
     * Ignored for JSON, so the tracking set is neither written out nor filled from input. It
     * starts empty, so a fresh instance reports no field as dirty.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    /**
     * Supported entity fields with change monitoring support.
     */
    public enum Fields {

        NAME,

        STARTINGDAY,

        MONDAY,

        TUESDAY,

        WEDNESDAY,

        THURSDAY,

        FRIDAY,

        SATURDAY,

        SUNDAY,
    }

    /**
     * Because this setter is written by hand, Lombok does not generate one. Every setter below
     * follows the same add-then-assign pattern.
     */
    public void setName(String name) {
        dirtyFields.add(Fields.NAME);
        this.name = name;
    }

    public void setStartingDay(Integer startingDay) {
        dirtyFields.add(Fields.STARTINGDAY);
        this.startingDay = startingDay;
    }

    public void setMonday(OpeningHoursDayJson monday) {
        dirtyFields.add(Fields.MONDAY);
        this.monday = monday;
    }

    public void setTuesday(OpeningHoursDayJson tuesday) {
        dirtyFields.add(Fields.TUESDAY);
        this.tuesday = tuesday;
    }

    public void setWednesday(OpeningHoursDayJson wednesday) {
        dirtyFields.add(Fields.WEDNESDAY);
        this.wednesday = wednesday;
    }

    public void setThursday(OpeningHoursDayJson thursday) {
        dirtyFields.add(Fields.THURSDAY);
        this.thursday = thursday;
    }

    public void setFriday(OpeningHoursDayJson friday) {
        dirtyFields.add(Fields.FRIDAY);
        this.friday = friday;
    }

    public void setSaturday(OpeningHoursDayJson saturday) {
        dirtyFields.add(Fields.SATURDAY);
        this.saturday = saturday;
    }

    public void setSunday(OpeningHoursDayJson sunday) {
        dirtyFields.add(Fields.SUNDAY);
        this.sunday = sunday;
    }
}
