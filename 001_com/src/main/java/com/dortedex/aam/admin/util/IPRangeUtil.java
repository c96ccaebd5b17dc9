package com.dortedex.aam.admin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Conversion between IPv4 ranges and their text form: comma-separated items, each a single address
 * ("239.0.0.1") or first and last address ("239.0.0.1-239.0.0.254").
 */
public final class IPRangeUtil {

    private IPRangeUtil() {
    }

    /**
     * Parses the text form. An invalid address or a last address before the first throws
     * IllegalArgumentException.
     */
    public static List<IPRange> ipRanges(String text) {
        List<IPRange> result = new ArrayList<>();
        // Null text gives an empty list, as does text made only of commas and blanks.
        if (text == null) {
            return result;
        }
        for (String item : text.split(",")) {
            if (item.isBlank()) {
                continue;
            }
            String[] ends = item.split("-", -1);
            if (ends.length > 2) {
                throw new IllegalArgumentException("Invalid IP range " + item.trim());
            }
            long first = toLong(ends[0]);
            long last = ends.length == 2 ? toLong(ends[1]) : first;
            if (last < first) {
                throw new IllegalArgumentException("Invalid IP range " + item.trim());
            }
            result.add(new IPRange(toAddress(first), (int) (last - first + 1)));
        }
        return result;
    }

    /**
     * The text form of the ranges; a range of one address is written as that address.
     */
    public static String ipRangesToString(List<IPRange> ranges) {
        StringJoiner joiner = new StringJoiner(",");
        for (IPRange range : ranges) {
            long first = toLong(range.getBase());
            int size = range.getSize() == null ? 1 : range.getSize();
            if (size > 1) {
                joiner.add(toAddress(first) + "-" + toAddress(first + size - 1));
            } else {
                joiner.add(toAddress(first));
            }
        }
        return joiner.toString();
    }

    private static long toLong(String address) {
        // Limit -1 keeps empty parts, so "1.2.3." still has four parts and fails when the empty
        // one is parsed.
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address " + address.trim());
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid IPv4 address " + address.trim(), e);
            }
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Invalid IPv4 address " + address.trim());
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    private static String toAddress(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("IPv4 address out of range");
        }
        // Reverses toLong by taking the four bytes from the highest to the lowest.
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
