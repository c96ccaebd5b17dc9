/*
 * Reads and writes per-category volume settings stored as prop categories of a zone's prop, and
 * reports them with inherited values filled in. listVolumes walks upward along the first physical
 * parent bind through ancestors, adds the site prop, and has toVolumes resolve each value over
 * that chain for the zone and for every ancestor. The three writes load the zone and its category
 * (404 when either is missing), change only the fields the request marks dirty, check gains with
 * checkRange (422) and save through AamPropCategoryDao. Writes run under REPEATABLE_READ and are
 * retried on SaveException with the configured attempts and delay.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.CategoryVolumeJson;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

/**
 * Category volumes of a zone are the prop categories of its ZONE prop. A value that a zone leaves
 * unset (null gain, DEFAULT mute) is taken from the nearest physical ancestor that sets it, then
 * from the site: the *Agg values are these resolved values.
 */
@Slf4j
@Service
@Transactional(readOnly = true)
public class ZoneVolumeServiceImpl implements ZoneVolumeService {

    /**
     * Loads zones and lists the physical sub-zones of a zone for the recursive reset.
     */
    private final AamZoneDao aamZoneDao;
    /**
     * Gives the physical parent binds that ancestors follows upward.
     */
    private final AamZoneBindDao aamZoneBindDao;
    /**
     * Used only to find the site prop that closes every resolution chain.
     */
    private final AamPropDao aamPropDao;
    /**
     * Saves changed prop categories; reads go through the zone's prop instead.
     */
    private final AamPropCategoryDao aamPropCategoryDao;

    public ZoneVolumeServiceImpl(AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao, AamPropDao aamPropDao,
                                 AamPropCategoryDao aamPropCategoryDao) {
        this.aamZoneDao = aamZoneDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamPropDao = aamPropDao;
        this.aamPropCategoryDao = aamPropCategoryDao;
    }

    /**
     * parentVolumes lists the physical ancestors, nearest first.
     */
    @Override
    public ZoneVolumesJson listVolumes(int zoneId) {
        // Fails with 404 before any other lookup when the zone does not exist.
        AamZone zone = loadZone(zoneId);
        List<AamZone> ancestors = ancestors(zoneId);
        // Without a site id, or with no SITE prop for it, chains end at the last ancestor's prop,
        // so values no level sets stay null and mute falls back to FALSE.
        AamProp siteProp = zone.getSiteid() == null ? null
                : aamPropDao.findByObjectIdAndObjectType(zone.getSiteid(), NetspkEAamPropType.SITE.getCode()).orElse(null);
        ZoneVolumesJson result = toVolumes(zone, ancestors, siteProp);
        List<ZoneVolumesJson> parentVolumes = new ArrayList<>();
        // Each ancestor is resolved over only the ancestors above it: for zone Z with ancestors
        // [P, G], P gets [G] and G gets [], so every entry shows what that zone itself would
        // inherit.
        for (int i = 0; i < ancestors.size(); i++) {
            parentVolumes.add(toVolumes(ancestors.get(i), ancestors.subList(i + 1, ancestors.size()), siteProp));
        }
        result.setParentVolumes(parentVolumes);
        return result;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateCurrentVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson volume) {
        // The gain is checked against this category's own min and max, not the inherited ones; a
        // bound that is not set is not checked.
        AamPropCategory propCategory = loadCategory(loadZone(zoneId), category);
        if (volume.isDirtyField(CategoryVolumeJson.Fields.currentGainOffset)) {
            checkRange(volume.getCurrentGainOffset(), propCategory.getMinvolume(), propCategory.getMaxvolume());
            propCategory.setVolume(volume.getCurrentGainOffset());
        }
        if (volume.isDirtyField(CategoryVolumeJson.Fields.muted)) {
            // A muted field sent as null stores the DEFAULT code, which makes the category inherit
            // mute again.
            propCategory.setMute(orDefault(volume.getMuted()).getCode());
        }
        // Saved even when no field was dirty.
        aamPropCategoryDao.save(propCategory);
        log.info("Current volume of {} in zone {} updated", category, zoneId);
    }

    /**
     * The current and default gain must stay within the minimum and maximum gain (those that are
     * set).
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson volume) {
        AamPropCategory propCategory = loadCategory(loadZone(zoneId), category);
        // All dirty fields are applied before any check, so a request that moves the bounds and
        // the gains together is checked against the new bounds.
        if (volume.isDirtyField(CategoryVolumeJson.Fields.minGain)) {
            propCategory.setMinvolume(volume.getMinGain());
        }
        if (volume.isDirtyField(CategoryVolumeJson.Fields.maxGain)) {
            propCategory.setMaxvolume(volume.getMaxGain());
        }
        if (volume.isDirtyField(CategoryVolumeJson.Fields.currentGainOffset)) {
            propCategory.setVolume(volume.getCurrentGainOffset());
        }
        if (volume.isDirtyField(CategoryVolumeJson.Fields.defaultGainOffset)) {
            propCategory.setDefvolume(volume.getDefaultGainOffset());
        }
        if (volume.isDirtyField(CategoryVolumeJson.Fields.muted)) {
            propCategory.setMute(orDefault(volume.getMuted()).getCode());
        }
        Integer min = propCategory.getMinvolume();
        Integer max = propCategory.getMaxvolume();
        // Checks min against itself and max, so only min > max can fail: min -10 with max -20
        // gives 422, while a null min or max passes.
        checkRange(min, min, max);
        // Stored gains are checked too, so narrowing the bounds past an unchanged current or
        // default gain is rejected.
        checkRange(propCategory.getVolume(), min, max);
        checkRange(propCategory.getDefvolume(), min, max);
        // Reached only when all three checks pass.
        aamPropCategoryDao.save(propCategory);
        log.info("Volume of {} in zone {} updated", category, zoneId);
    }

    /**
     * Zones below that have no volume of the category are skipped.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void resetCurrentVolume(int zoneId, NetspkEAamSourceCategory category, ResetVolumeJson resetVolumeJson) {
        // Only the zone named in the request must have the category; without it the call fails
        // with 404 before anything is reset.
        AamPropCategory propCategory = loadCategory(loadZone(zoneId), category);
        resetToDefault(propCategory);
        // A null body means a non-recursive reset.
        if (resetVolumeJson != null && resetVolumeJson.isRecursive()) {
            // Sub-zone ids that no longer load as zones are skipped rather than failing the reset.
            for (Integer subId : aamZoneDao.getAllSubids(zoneId, NetspkEAamZoneType.PHYSICAL)) {
                AamZone subZone = aamZoneDao.getAamZone(subId);
                if (subZone != null) {
                    findCategory(subZone, category).ifPresent(this::resetToDefault);
                }
            }
        }
        log.info("Current volume of {} in zone {} reset (recursive {})", category, zoneId,
                resetVolumeJson != null && resetVolumeJson.isRecursive());
    }

    /**
     * Copies the default gain into the current gain and saves; when no default is set, the current
     * gain becomes null and is resolved from the ancestors again.
     */
    private void resetToDefault(AamPropCategory propCategory) {
        propCategory.setVolume(propCategory.getDefvolume());
        aamPropCategoryDao.save(propCategory);
    }

    private AamZone loadZone(int zoneId) {
        AamZone zone = aamZoneDao.getAamZone(zoneId);
        if (zone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), zoneId));
        }
        return zone;
    }

    /**
     * Takes the first prop category whose category type matches; a zone with no prop or no
     * categories yields empty.
     */
    private static Optional<AamPropCategory> findCategory(AamZone zone, NetspkEAamSourceCategory category) {
        return categories(zone.getAamProp()).stream()
                .filter(propCategory -> propCategory.getAamCategory() != null
                        && propCategory.getAamCategory().getTypeEnum() == category)
                .findFirst();
    }

    /**
     * The 404 carries the zone id and the category.
     */
    private static AamPropCategory loadCategory(AamZone zone, NetspkEAamSourceCategory category) {
        return findCategory(zone, category).orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(
                ZoneExceptionCodes.AXIS_AAM_ZONE_VOLUME_NOT_FOUND, HttpStatus.NOT_FOUND.value(), zone.getId(), category)));
    }

    /**
     * 422 when the gain is set and lies outside the bounds that are set.
     */
    private static void checkRange(Integer gain, Integer min, Integer max) {
        // A null gain always passes. Example: gain -5 with min 0 and max null fails since -5 < 0,
        // while gain 5 with the same bounds passes.
        if (gain != null && ((min != null && gain < min) || (max != null && gain > max))) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_VOLUME_OUT_OF_RANGE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), gain, min, max));
        }
    }

    /**
     * Maps a null tri-state to DEFAULT, so a write never stores a null mute.
     */
    private static NetspkEAamDefaultBool orDefault(NetspkEAamDefaultBool value) {
        return value != null ? value : NetspkEAamDefaultBool.DEFAULT;
    }

    /**
     * Null-safe view of a prop's categories, so a zone without a prop reads as having none.
     */
    private static List<AamPropCategory> categories(AamProp prop) {
        return prop == null || prop.getAamPropCategories() == null ? List.of() : prop.getAamPropCategories();
    }

    /**
     * Physical parent, grandparent, ... up to the root zone.
     */
    private List<AamZone> ancestors(int zoneId) {
        List<AamZone> result = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        // The start zone is marked seen so a bind pointing back to it stops the walk.
        seen.add(zoneId);
        List<AamZoneBind> parents = aamZoneBindDao.listPhysicalParent(zoneId);
        // Only the first physical parent bind is followed; the walk ends when there is no parent
        // or at an id already seen, so a cycle of binds cannot loop forever.
        while (!parents.isEmpty() && seen.add(parents.get(0).getZoneid())) {
            AamZone parent = aamZoneDao.getAamZone(parents.get(0).getZoneid());
            // A bind to a zone that no longer loads ends the walk, and the ancestors found so far
            // are kept.
            if (parent == null) {
                break;
            }
            result.add(parent);
            parents = aamZoneBindDao.listPhysicalParent(parent.getId());
        }
        return result;
    }

    /**
     * The zone's own values, each with its value resolved over the ancestors (nearest first) and
     * the site.
     */
    private static ZoneVolumesJson toVolumes(AamZone zone, List<AamZone> ancestors, AamProp siteProp) {
        // Chain order is the resolution order: the zone's own prop, then each ancestor's prop
        // nearest first, then the site; null props are dropped so later lookups need no null
        // checks.
        List<AamProp> chain = new ArrayList<>();
        chain.add(zone.getAamProp());
        ancestors.forEach(ancestor -> chain.add(ancestor.getAamProp()));
        chain.add(siteProp);
        chain.removeIf(Objects::isNull);

        ZoneVolumesJson result = new ZoneVolumesJson();
        result.setZoneId(zone.getId());
        result.setZoneName(zone.getName());
        // The zone's own mute stays unset when it has no prop, while mutedAgg is still filled from
        // the ancestors and the site.
        if (zone.getAamProp() != null) {
            result.setMuted(EnumAUtil.getEnum(NetspkEAamDefaultBool.class, zone.getAamProp().getMute()));
        }
        result.setMutedAgg(resolveMute(chain.stream().map(AamProp::getMute).toList()));

        Map<NetspkEAamSourceCategory, CategoryVolumeJson> volumes = new EnumMap<>(NetspkEAamSourceCategory.class);
        // Only categories the zone itself has are listed; a category set only on an ancestor or
        // the site does not appear.
        for (AamPropCategory own : categories(zone.getAamProp())) {
            // Categories without a type are skipped because the result map is keyed by type.
            if (own.getAamCategory() == null || own.getAamCategory().getTypeEnum() == null) {
                continue;
            }
            List<AamPropCategory> sameCategory = new ArrayList<>();
            // Matched by category id, with the zone's own entry first since the chain starts with
            // the zone's prop.
            for (AamProp prop : chain) {
                categories(prop).stream()
                        .filter(propCategory -> Objects.equals(propCategory.getCategoryid(), own.getCategoryid()))
                        .findFirst()
                        .ifPresent(sameCategory::add);
            }
            CategoryVolumeJson volume = new CategoryVolumeJson();
            volume.setCurrentGainOffset(own.getVolume());
            volume.setDefaultGainOffset(own.getDefvolume());
            volume.setMinGain(own.getMinvolume());
            volume.setMaxGain(own.getMaxvolume());
            volume.setMuted(EnumAUtil.getEnum(NetspkEAamDefaultBool.class, own.getMute()));
            // Example: own volume null, parent -6, site -10 gives currentGainOffsetAgg -6; each
            // Agg field is resolved on its own, so min and max may come from different levels.
            volume.setCurrentGainOffsetAgg(first(sameCategory, AamPropCategory::getVolume));
            volume.setDefaultGainOffsetAgg(first(sameCategory, AamPropCategory::getDefvolume));
            volume.setMinGainAgg(first(sameCategory, AamPropCategory::getMinvolume));
            volume.setMaxGainAgg(first(sameCategory, AamPropCategory::getMaxvolume));
            volume.setMutedAgg(resolveMute(sameCategory.stream().map(AamPropCategory::getMute).toList()));
            // Two own categories of one type would leave only the later one in the map.
            volumes.put(own.getAamCategory().getTypeEnum(), volume);
        }
        result.setVolumes(volumes);
        return result;
    }

    /**
     * First non-null value along the chain, or null when no level sets it.
     */
    private static Integer first(List<AamPropCategory> chain, Function<AamPropCategory, Integer> getter) {
        return chain.stream().map(getter).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The first TRUE or FALSE code of the chain; FALSE when every one is DEFAULT.
     */
    private static NetspkEAamDefaultBool resolveMute(List<Integer> codes) {
        // Null and DEFAULT codes count as unset. Example: [DEFAULT, TRUE, FALSE] gives TRUE, while
        // an empty list or all DEFAULT gives FALSE.
        Predicate<Integer> set = code -> code != null && code != NetspkEAamDefaultBool.DEFAULT.getCode();
        return codes.stream().filter(set).findFirst()
                .map(code -> EnumAUtil.getEnum(NetspkEAamDefaultBool.class, code))
                .orElse(NetspkEAamDefaultBool.FALSE);
    }
}
