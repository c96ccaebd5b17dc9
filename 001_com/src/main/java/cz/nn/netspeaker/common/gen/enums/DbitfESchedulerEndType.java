/*
 * Has only the two ending kinds, with codes 1 and 2. Code 0 matches no constant, which keeps an
 * open-ended scheduler apart from both.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * End of a scheduler, stored in db_itf_schedulers.endtype. Code 0 is left for a scheduler
 * without an end; it reads back as null.
 */
@Getter
public enum DbitfESchedulerEndType implements HasCode {

    END_BY_DATE(1, "END_BY_DATE"),
    END_BY_OCCURENCIES(2, "END_BY_OCCURENCIES");

    private final int code;
    private final String mn;

    DbitfESchedulerEndType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
