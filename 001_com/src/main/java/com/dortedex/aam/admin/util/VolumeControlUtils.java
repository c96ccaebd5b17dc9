/*
 * Turns a zone's stored prop into the plain values of its volume control: the category list, the
 * offsets and the mute taken from the first category row, and the mute enable flag from the prop
 * itself. The private categories helper turns a missing prop or row list into an empty list, and
 * first builds on it. As a result the row-based methods return null or an empty list for a zone
 * without settings, but a null zone throws everywhere.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;
import java.util.Objects;

/**
 * Reads the settings of a volume control (a zone of type VOLUME) from its prop. The prop has one
 * category row per controlled content type, and all rows carry the same offsets and mute (they are
 * written from one prototype, see PropCategoryUtil), so the values are read from the first row.
 * Without a prop or category rows the values are null.
 */
public final class VolumeControlUtils {

    private VolumeControlUtils() {
    }

    /**
     * The content types (source categories) the volume control applies to.
     */
    public static List<NetspkEAamSourceCategory> extractCategories(AamZone aamZone) {
        // Rows without a category, or with a category whose type is null, are skipped, and
        // distinct keeps one entry per type in row order; rows typed A, A, B give [A, B]. The list
        // from toList cannot be modified.
        return categories(aamZone).stream()
                .filter(propCategory -> propCategory.getAamCategory() != null)
                .map(propCategory -> propCategory.getAamCategory().getTypeEnum())
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    public static Integer extractMinOffset(AamZone aamZone) {
        AamPropCategory first = first(aamZone);
        return first == null ? null : first.getMinvolume();
    }

    public static Integer extractMaxOffset(AamZone aamZone) {
        AamPropCategory first = first(aamZone);
        return first == null ? null : first.getMaxvolume();
    }

    public static Integer extractCurrentOffset(AamZone aamZone) {
        AamPropCategory first = first(aamZone);
        return first == null ? null : first.getVolume();
    }

    public static Integer extractDefaultOffset(AamZone aamZone) {
        AamPropCategory first = first(aamZone);
        return first == null ? null : first.getDefvolume();
    }

    /**
     * True or false, or null for the DEFAULT mute code.
     */
    public static Boolean extractMute(AamZone aamZone) {
        AamPropCategory first = first(aamZone);
        if (first == null || first.getMute() == null) {
            return null;
        }
        // Any code other than the TRUE and FALSE codes, such as the DEFAULT one, falls through to
        // the null below.
        if (first.getMute() == NetspkEAamDefaultBool.TRUE.getCode()) {
            return true;
        }
        if (first.getMute() == NetspkEAamDefaultBool.FALSE.getCode()) {
            return false;
        }
        return null;
    }

    public static Boolean extractMuteEnable(AamZone aamZone) {
        // Reads the prop rather than a category row, so a prop with no rows still yields its flag
        // here.
        return aamZone.getAamProp() == null ? null : aamZone.getAamProp().getMuteenable();
    }

    private static List<AamPropCategory> categories(AamZone aamZone) {
        if (aamZone.getAamProp() == null || aamZone.getAamProp().getAamPropCategories() == null) {
            return List.of();
        }
        return aamZone.getAamProp().getAamPropCategories();
    }

    private static AamPropCategory first(AamZone aamZone) {
        List<AamPropCategory> categories = categories(aamZone);
        // Only index 0 is read and the other rows are never compared, which relies on the class
        // rule that all rows match.
        return categories.isEmpty() ? null : categories.get(0);
    }
}
