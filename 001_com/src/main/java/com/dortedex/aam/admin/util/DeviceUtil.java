/*
 * Derives per-model feature lists from a static hardware table. getAxisType finds the DevETypeAxis
 * row whose mn equals the DevEType's mn. getCapabilities reads that row's output, strobe and
 * display counts. getInputTypes and getAudioSettingsCapabilities test bits of its inputTypes and
 * inputCaps masks against each enum constant's code.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.enums.AudioSettingCapability;
import com.dortedex.aam.admin.enums.DeviceCapability;

import cz.nn.netspeaker.common.gen.enums.DevBAxisInputCap;
import cz.nn.netspeaker.common.gen.enums.DevEAxisInputType;
import cz.nn.netspeaker.common.gen.enums.DevEType;
import cz.nn.netspeaker.common.gen.enums.DevETypeAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceUtil {

    private DeviceUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Capabilities are appended in the fixed order AUDIO, STROBE, DISPLAY. For AXIS_C1710 (one
     * output, sled 127, one display) the result holds all three, while for AXIS_D4100_E (no
     * output, sled 327, no display) it holds only STROBE.
     */
    public static List<DeviceCapability> getCapabilities(DevEType devType) {
        List<DeviceCapability> result = new ArrayList<>();

        DevETypeAxis axisDevType = getAxisType(devType);

        if (axisDevType.getOutputNumber() > 0) {
            result.add(DeviceCapability.AUDIO);
        }

        if (axisDevType.getSled() > 0) {
            result.add(DeviceCapability.STROBE);
        }

        if (axisDevType.getDisplayNumber() > 0) {
            result.add(DeviceCapability.DISPLAY);
        }

        return result;
    }

    public static List<AudioSettingCapability> getAudioSettingsCapabilities(DevEType devType) {
        List<DevBAxisInputCap> inputCaps = Arrays.stream(DevBAxisInputCap.values())
                .filter(value -> (getAxisType(devType).getInputCaps() & (1 << value.getCode())) != 0).toList();
        List<AudioSettingCapability> capabilities = new ArrayList<>();

        // DEVICE_SOURCE needs at least one input type other than INTERNAL_MIC, so a model whose
        // inputTypes mask is 0 never gets it.
        if (getInputTypes(devType).stream().anyMatch(value -> !value.equals(DevEAxisInputType.INTERNAL_MIC))) {
            capabilities.add(AudioSettingCapability.DEVICE_SOURCE);
        }
        if (inputCaps.contains(DevBAxisInputCap.EC)) {
            capabilities.add(AudioSettingCapability.ECHO_CANCELLATION);
        }
        if (inputCaps.contains(DevBAxisInputCap.AGC)) {
            capabilities.add(AudioSettingCapability.AUTOMATIC_GAIN_CONTROL);
        }

        return capabilities;
    }

    public static List<DevEAxisInputType> getInputTypes(DevEType devType) {
        // A constant passes when the bit at its code is set. An inputTypes of 4 sets only bit 2,
        // so only the constant whose code is 2 is returned.
        return Arrays.stream(DevEAxisInputType.values())
                .filter(value -> (getAxisType(devType).getInputTypes() & (1 << value.getCode())) != 0).toList();
    }

    /**
     * Matching is on the mn string, not the code, and the first match in declaration order wins.
     * With no equal mn the result is null.
     */
    public static DevETypeAxis getAxisType(DevEType devEType) {
        return Arrays.stream(DevETypeAxis.values())
                .filter(devETypeAxis -> devETypeAxis.getMn().equals(devEType.getMn()))
                .findFirst()
                .orElse(null);
    }

}
