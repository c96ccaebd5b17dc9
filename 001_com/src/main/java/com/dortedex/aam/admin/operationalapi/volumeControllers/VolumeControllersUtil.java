/*
 * Static conversion of a volume zone into a VolumeController, with a private constructor so the
 * class is never instantiated. Offsets are read through VolumeControlUtils and divided by 100.
 * Targets are built from two DAO queries, bound zones before device sinks. Content classes come
 * from the zone's category rows, each named after its category enum constant.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.VolumeControlUtils;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a volume zone into the operational API's volume controller. Volumes are stored in
 * hundredths of dB; the API gives dB.
 */
public final class VolumeControllersUtil {

    private VolumeControllersUtil() {
    }

    /**
     * The zone must come with its prop and prop categories; binds and sinks are read from the DAOs.
     * Targets list bound zones first, then device sinks, with their target prefixes.
     */
    public static VolumeController transformToJson(AamZone zone, AamZoneBindDao aamZoneBindDao,
                                                   AamZoneSinkDao aamZoneSinkDao) {
        VolumeController result = new VolumeController();
        // The zone id is given without a target prefix, unlike the entries in targets.
        result.setId(zone.getId().toString());
        result.setNiceName(zone.getName());
        // All three offsets go through toDb, so a missing stored value becomes a null in the JSON.
        result.setVolumeOffset(toDb(VolumeControlUtils.extractCurrentOffset(zone)));
        result.setMinVolumeOffset(toDb(VolumeControlUtils.extractMinOffset(zone)));
        result.setMaxVolumeOffset(toDb(VolumeControlUtils.extractMaxOffset(zone)));
        // A null mute is reported as false.
        result.setMuted(Boolean.TRUE.equals(VolumeControlUtils.extractMute(zone)));

        List<String> targets = new ArrayList<>();
        aamZoneBindDao.listByZoneId(zone.getId())
                .forEach(bind -> targets.add(TargetType.ZONE.getPrefix() + bind.getChildid()));
        aamZoneSinkDao.listByZoneId(zone.getId())
                .forEach(sink -> targets.add(TargetType.DEVICE.getPrefix() + sink.getSinkid()));
        result.setTargets(targets);

        List<VolumeControllerContentClass> contentClasses = new ArrayList<>();
        if (zone.getAamProp() != null && zone.getAamProp().getAamPropCategories() != null) {
            for (AamPropCategory propCategory : zone.getAamProp().getAamPropCategories()) {
                // Rows without a category are skipped, so the list can be shorter than the zone's
                // rows.
                if (propCategory.getAamCategory() == null) {
                    continue;
                }
                NetspkEAamSourceCategory category = propCategory.getAamCategory().getTypeEnum();
                contentClasses.add(VolumeControllerContentClass.builder()
                        .id(propCategory.getAamCategory().getId().toString())
                        .niceName(category == null ? null : StringUtils.capitalize(category.name().toLowerCase()))
                        .build());
            }
        }
        result.setContentClasses(contentClasses);
        return result;
    }

    static Double toDb(Integer hundredths) {
        // Divides by 100.0 so the result keeps its decimals: -533 gives -5.33, and null stays
        // null.
        return hundredths == null ? null : hundredths / 100.0;
    }
}
