/*
 * Reads and changes volume zones for the operational API. Every public method first resolves the
 * zone through load, which turns bad, unknown or wrongly typed ids into 404. Changes pass through
 * clamp and then setVolume or setMute, which write one value into every category row of the zone
 * and save each row. The class is read-only transactional by default; the three changing methods
 * are marked @Transactional, so all row saves of a call share one write transaction.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.VolumeControllerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.VolumeControlUtils;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A volume controller is a zone of type VOLUME. Its offset and mute are held by every category row
 * of the zone's prop (hundredths of dB); a change is written to all of them.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class VolumeControllerServiceImpl implements VolumeControllerService {

    /**
     * The API range [-100,+100] dB in hundredths.
     */
    private static final int LIMIT = 10000;

    /**
     * The bind and sink DAOs are used only to build the JSON targets list.
     */
    private final AamZoneDao aamZoneDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamPropCategoryDao aamPropCategoryDao;

    @Override
    public List<VolumeController> getAll() {
        // Each zone runs its own bind and sink queries, so listing makes two DAO calls per
        // controller.
        return aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME)).stream()
                .map(zone -> VolumeControllersUtil.transformToJson(zone, aamZoneBindDao, aamZoneSinkDao))
                .toList();
    }

    @Override
    public VolumeController getOne(Integer volumeControllerId) {
        return VolumeControllersUtil.transformToJson(load(volumeControllerId), aamZoneBindDao, aamZoneSinkDao);
    }

    /**
     * Fields left null are kept. The offset is clamped like offsetVolume's result.
     */
    @Override
    @Transactional
    public void update(String volumeControllerId, VolumeControllerPatch volumeControllerPatch) {
        // Mute is applied before the offset, so a rejected mute change stops the offset from being
        // written too.
        AamZone zone = load(volumeControllerId);
        if (volumeControllerPatch.getMuted() != null) {
            setMute(zone, volumeControllerPatch.getMuted());
        }
        if (volumeControllerPatch.getVolumeOffset() != null) {
            // The offset is absolute, not a step: 5.33 dB becomes 533 hundredths, then it is
            // clamped.
            setVolume(zone, clamp(zone, toHundredths(volumeControllerPatch.getVolumeOffset())));
        }
    }

    /**
     * The result is clamped to [-100,+100] dB and to the controller's min and max. 422 when the
     * controller already stands at the limit the change points to.
     */
    @Override
    @Transactional
    public void offsetVolume(String volumeControllerId, VolumeControllerChange volumeControllerChange) {
        AamZone zone = load(volumeControllerId);
        // Checked after load, so an unknown id gives 404 before a null offset is reported.
        if (volumeControllerChange.getVolumeOffset() == null) {
            throw AxisErrorException.reportInvalidValue("volumeOffset", "must not be null");
        }
        Integer stored = VolumeControlUtils.extractCurrentOffset(zone);
        // A zone with no stored offset is treated as standing at 0.
        int current = stored == null ? 0 : stored;
        int change = toHundredths(volumeControllerChange.getVolumeOffset());
        int result = clamp(zone, current + change);
        // With max 1000, current 1000 and a change of +200, the clamped result is 1000, equal to
        // current, so a 422 "max" error follows. With current 900 the result is also 1000 but
        // differs from current, so 1000 is saved and the rest of the step is dropped. A change of
        // 0 never fails.
        if (change != 0 && result == current) {
            throw new AxisErrorException(new AxisErrorResponse("Volume controller [" + volumeControllerId
                    + "] is at its " + (change > 0 ? "max" : "min") + " offset.", HttpStatus.UNPROCESSABLE_ENTITY));
        }
        setVolume(zone, result);
    }

    @Override
    @Transactional
    public void toggleMute(String volumeControllerId) {
        AamZone zone = load(volumeControllerId);
        // A missing mute counts as unmuted, so toggling it sets mute to true.
        setMute(zone, !Boolean.TRUE.equals(VolumeControlUtils.extractMute(zone)));
    }

    /**
     * 422 when the controller's mute is disabled (muteenable false) and the value would change.
     */
    private void setMute(AamZone zone, boolean mute) {
        // Returns before the muteenable check, so asking for the value already stored never fails,
        // even when mute is disabled.
        if (mute == Boolean.TRUE.equals(VolumeControlUtils.extractMute(zone))) {
            return;
        }
        // Only an explicit FALSE blocks the change; a null muteenable counts as allowed.
        if (Boolean.FALSE.equals(VolumeControlUtils.extractMuteEnable(zone))) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    VolumeControllerExceptionCodes.AXIS_AAM_COULD_NOT_CHANGE_MUTE, HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
        // Stored as the NetspkEAamDefaultBool code, not as a Java boolean.
        int code = mute ? NetspkEAamDefaultBool.TRUE.getCode() : NetspkEAamDefaultBool.FALSE.getCode();
        // A zone with no category rows is left unchanged without any error.
        for (AamPropCategory propCategory : categories(zone)) {
            propCategory.setMute(code);
            aamPropCategoryDao.save(propCategory);
        }
    }

    private void setVolume(AamZone zone, int volume) {
        for (AamPropCategory propCategory : categories(zone)) {
            propCategory.setVolume(volume);
            aamPropCategoryDao.save(propCategory);
        }
    }

    /**
     * Narrows the zone's own bounds to ±LIMIT, then clamps the value. With min -2000 and no max,
     * the range is [-2000, 10000], so 12000 becomes 10000. If min is above max, the result is
     * always the lower bound.
     */
    private static int clamp(AamZone zone, int volume) {
        Integer min = VolumeControlUtils.extractMinOffset(zone);
        Integer max = VolumeControlUtils.extractMaxOffset(zone);
        int lower = min == null ? -LIMIT : Math.max(-LIMIT, min);
        int upper = max == null ? LIMIT : Math.min(LIMIT, max);
        return Math.max(lower, Math.min(upper, volume));
    }

    private static int toHundredths(Double db) {
        // Rounds to the nearest hundredth: 1.237 gives 124. Callers check for null before calling,
        // because a null would fail on unboxing.
        return (int) Math.round(db * 100);
    }

    private static List<AamPropCategory> categories(AamZone zone) {
        // A missing prop or category list gives an empty list, so writes silently do nothing.
        if (zone.getAamProp() == null || zone.getAamProp().getAamPropCategories() == null) {
            return List.of();
        }
        return zone.getAamProp().getAamPropCategories();
    }

    /**
     * A non-numeric id, an unknown id and a zone of another type are all 404.
     */
    private AamZone load(String volumeControllerId) {
        try {
            // Integer.valueOf throws NumberFormatException for null as well as for text such as
            // "abc", so both give 404 with the original string in the message.
            return load(Integer.valueOf(volumeControllerId));
        } catch (NumberFormatException e) {
            throw notFound(volumeControllerId);
        }
    }

    private AamZone load(Integer volumeControllerId) {
        // The lookup filters by type VOLUME, so a zone of another type comes back as null and is
        // treated as unknown.
        AamZone zone = volumeControllerId == null ? null
                : aamZoneDao.getAamZone(volumeControllerId, NetspkEAamZoneType.VOLUME);
        if (zone == null) {
            throw notFound(volumeControllerId);
        }
        return zone;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw notFound(...). It
     * takes Object so that both the String and the Integer form of the id fit.
     */
    private static AxisErrorException notFound(Object volumeControllerId) {
        return new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND, HttpStatus.NOT_FOUND.value(),
                volumeControllerId));
    }
}
