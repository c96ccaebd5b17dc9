/*
 * Maps the days of the week to the DbitfESchedulerDay codes stored in the monthly and yearly day
 * masks. It can look up a day by code, and it treats an unknown code as a server error instead of
 * returning null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;

import org.springframework.http.HttpStatus;

/**
 * Day of the week; the code is the DbitfESchedulerDay code stored in the monthly and yearly day
 * masks.
 */
public enum DaysEnum {
    MONDAY(DbitfESchedulerDay.MONDAY.getCode()),
    TUESDAY(DbitfESchedulerDay.TUESDAY.getCode()),
    WEDNESDAY(DbitfESchedulerDay.WEDNESDAY.getCode()),
    THURSDAY(DbitfESchedulerDay.THURSDAY.getCode()),
    FRIDAY(DbitfESchedulerDay.FRIDAY.getCode()),
    SATURDAY(DbitfESchedulerDay.SATURDAY.getCode()),
    SUNDAY(DbitfESchedulerDay.SUNDAY.getCode());

    /**
     * Copied from the DbitfESchedulerDay constant when the enum loads, so the two always agree.
     */
    private final int code;

    DaysEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The day with the given code; an unknown code throws DAY_CODE_NOT_FOUND with status 500.
     */
    public static DaysEnum withCode(int code) {
        // Scans the seven days in declaration order and returns the first matching code.
        for (DaysEnum day : values()) {
            if (day.code == code) {
                return day;
            }
        }
        // Unlike ClassEnum.asClassEnum, an unknown code throws. It becomes an error response with
        // DAY_CODE_NOT_FOUND, status 500 and the bad code as its argument.
        throw new AxisErrorException(prepareAxisErrorResponse(ServerExceptionCodes.DAY_CODE_NOT_FOUND,
                HttpStatus.INTERNAL_SERVER_ERROR.value(), code));
    }
}
