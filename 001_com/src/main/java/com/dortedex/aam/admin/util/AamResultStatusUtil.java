/*
 * Translates a numeric result type and result ID pair into an AamResultStatus. getResultStatus
 * first resolves the type code to an AppEResultType, then hands the ID to the matching status
 * enum: GENERAL results go through AppEResult and are mapped onto AamGeneralResultStatus, while
 * MEDIA and FS results are decoded by the valueOf of their own enums.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamMediaResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;

import cz.nn.netspeaker.common.gen.enums.AppEResult;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.converter.AppEResultConverter;

public class AamResultStatusUtil {

    /**
     * Throwing here also blocks instantiation through reflection, since only static methods are
     * offered.
     */
    private AamResultStatusUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * An unrecognized type code already becomes GENERAL in getResultType, so the default branch
     * only catches other AppEResultType constants, which yield UNKNOWN.
     */
    public static AamResultStatus getResultStatus(Integer resultType, Integer resultId) {
        AamResultStatus result;
        switch (getResultType(resultType)) {
            case GENERAL:
                result = processGeneral(resultId);
                break;
            case MEDIA:
                result = AamMediaResultStatus.valueOf(resultId);
                break;
            case FS:
                result = AamFsResultStatus.valueOf(resultId);
                break;
            default:
                result = AamGeneralResultStatus.UNKNOWN;
                break;
        }

        return result;
    }

    private static AamResultStatus processGeneral(Integer resultId) {
        AppEResultConverter converter = new AppEResultConverter();
        // Uses the converter's database-to-enum direction to turn the raw ID into an AppEResult.
        AppEResult appEResult = (converter.convertToEntityAttribute(resultId));
        AamResultStatus result;
        switch (appEResult) {
            case UNKNOWN:
                result = AamGeneralResultStatus.UNKNOWN;
                break;
            case NOT_FOUND:
                // NOT_FOUND has no status of its own and is reported as ERROR.
                result = AamGeneralResultStatus.ERROR;
                break;
            case OK:
                result = AamGeneralResultStatus.OK;
                break;
            case DISABLED:
                result = AamGeneralResultStatus.DISABLED;
                break;
            default:
                // Any AppEResult constant not listed above ends in an error instead of a status.
                throw new IncompatibleClassChangeError();
        }
        return result;
    }

    /**
     * Returns the first constant whose code equals resultType; no match falls back to GENERAL
     * instead of failing, so an unknown code such as 99 is treated as a general result.
     */
    private static AppEResultType getResultType(Integer resultType) {
        for (AppEResultType aet : AppEResultType.values()) {
            if (aet.getCode() == resultType) {
                return aet;
            }
        }
        return AppEResultType.GENERAL;
    }
}
