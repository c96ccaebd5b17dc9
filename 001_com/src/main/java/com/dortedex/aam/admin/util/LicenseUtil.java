/*
 * Maps an optional licence state row to a LicenseStatusJson by decoding its lic_state code into
 * LicEAxisStatus, with NON_LICENSED as the fallback.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;

import cz.nn.common.persistence.enums.EnumAccessorUtil;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;

import java.util.Optional;

/**
 * Licence state as read from lic_axis_licence_states.
 */
public final class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * The status is the lic_state code of the state row. Without a row, without a lic_state or
     * with an unknown code the status is NON_LICENSED.
     */
    public static LicenseStatusJson transformToJson(Optional<LicAxisLicenceStates> licState) {
        // Each Optional.map step gives an empty result when its function returns null. That is how
        // an absent row or a null lic_state reaches orElse.
        LicEAxisStatus status = licState
                .map(LicAxisLicenceStates::getLicState)
                .map(code -> EnumAccessorUtil.getEnum(LicEAxisStatus.class, code))
                .orElse(LicEAxisStatus.NON_LICENSED);
        LicenseStatusJson licenseStatusJson = new LicenseStatusJson();
        licenseStatusJson.setStatus(status);
        return licenseStatusJson;
    }
}
