/*
 * Decides whether a dotted firmware version reaches a minimum version by walking both part by
 * part. isFirmwareCompatible drives the comparison, and leadingNumber turns each part into a
 * number.
 */
package com.dortedex.aam.admin.util;

/**
 * Comparison of dotted firmware versions such as "12.6.66".
 */
public final class FirmwareUtil {

    private FirmwareUtil() {
    }

    /**
     * True when the version is the same as or later than the minimum version. Parts are compared
     * as numbers from the left, a missing part counts as 0 ("12.6" equals "12.6.0"), and only the
     * leading digits of a part count ("66-beta" is 66). A null or empty version is not compatible.
     */
    public static boolean isFirmwareCompatible(String version, String minVersion) {
        if (version == null || version.isBlank()) {
            return false;
        }
        String[] actual = version.trim().split("\\.");
        String[] minimum = minVersion.trim().split("\\.");
        // The loop runs to the longer of the two, and a missing part counts as 0. For example,
        // "12.6" against "12.6.1" compares 12 with 12, 6 with 6, then 0 with 1, and returns false.
        for (int i = 0; i < Math.max(actual.length, minimum.length); i++) {
            long a = i < actual.length ? leadingNumber(actual[i]) : 0;
            long m = i < minimum.length ? leadingNumber(minimum[i]) : 0;
            if (a != m) {
                return a > m;
            }
        }
        return true;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        // At most 18 digits are taken, so Long.parseLong cannot overflow. A part such as "beta"
        // has no leading digits and counts as 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
