/*
 * Three references with codes 0 to 2: one for a fixed clock time and two relative ones. The same
 * enum serves both the start column and the end column, so either column can hold any of the
 * three.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Reference of a scheduler time, stored in db_itf_scheduler_times.timeschedstarttype and
 * timeschedendtype. SPECIFIC_TIME is 0 because the server leaves both columns unset
 * for specific times, so the column default must read as SPECIFIC_TIME.
 */
@Getter
public enum DbitfESchedulerTimeSched implements HasCode {

    SPECIFIC_TIME(0, "SPECIFIC_TIME"),
    RELATIVE_FROM_START(1, "RELATIVE_FROM_START"),
    RELATIVE_FROM_END(2, "RELATIVE_FROM_END");

    private final int code;
    private final String mn;

    DbitfESchedulerTimeSched(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
