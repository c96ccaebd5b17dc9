/*
 * Holds one row of fixed hardware data per device model, keyed by the same codes and mn strings as
 * DevEType. Each row pairs naming text with numeric columns for inputs, outputs, display, power
 * and LEDs. DeviceUtil reads outputNumber, displayNumber and sled as counts tested against zero,
 * and inputTypes and inputCaps as bitmasks probed with 1 << code. Lombok's @Getter supplies a
 * getter for every field. The constructor assigns its nineteen arguments positionally, so each
 * row's values must follow the parameter order exactly.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DevETypeAxis implements HasCode {

    /**
     * After arch the columns run: inputNumber, inputTypes, inputCaps, input gain min and max,
     * outputNumber, outputCaps, output gain min and max, displayNumber, power, poe, aled, sled.
     */
    AXIS_UNKNOWN(0, "__AXIS_UNKNOWN__", "__AXIS_UNKNOWN__", "", "WIN64", 0, 0, 0, -12, 75, 0, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_C1004_E(1, "C1004-E", "C1004-E", "Cabinet Speaker", "MIPSISA32R2EL", 1, 4, 0, -12, 75, 1, 6, -95, 0, 0, 13, 3, 0, 0),
    AXIS_C2005(2, "C2005", "C2005", "Ceiling Speaker", "MIPSISA32R2EL", 1, 4, 0, -12, 75, 1, 6, -95, 0, 0, 13, 3, 0, 0),
    AXIS_C3003_E(3, "C3003-E", "C3003-E", "Horn Speaker", "MIPSISA32R2EL", 1, 4, 0, -12, 75, 1, 2, -95, 0, 0, 13, 3, 0, 0),
    AXIS_C8033(4, "C8033", "C8033", "Audio Bridge", "MIPSISA32R2EL", 1, 3, 0, -12, 75, 1, 2, -95, 0, 0, 4, 3, 0, 0),
    AXIS_C8210(5, "C8210", "C8210", "Audio Bridge", "ARMV7HF", 1, 3, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 0, 0),
    AXIS_SHAUN(6, "SHAUN", "SHAUN", "", "ARMV7HF", 0, 0, 0, 0, 0, 0, 0, -95, 0, 0, 13, 0, 0, 0),
    AXIS_C1310_E(7, "C1310-E", "C1310-E", "Horn Speaker", "ARMV7HF", 1, 4, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 0, 0),
    AXIS_C1410(8, "C1410", "C1410", "Mini Speaker", "ARMV7HF", 1, 4, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 7, 0),
    AXIS_SIP_MIC(9, "SIPMIC", "SIPMIC", "", "LIN64", 0, 0, 0, 0, 0, 0, 0, -95, 0, 0, 13, 0, 0, 0),
    AXIS_APP(10, "APP", "APP", "", "WIN64", 0, 0, 0, 0, 0, 1, 0, -95, 0, 0, 13, 0, 0, 0),
    AXIS_C1210_E(11, "C1210-E", "C1210-E", "Ceiling Speaker", "ARMV7HF", 1, 7, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_C1211_E(12, "C1211-E", "C1211-E", "Ceiling Speaker", "ARMV7HF", 1, 7, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    /**
     * An inputTypes of 248 sets bits 3 through 7, so getInputTypes yields the constants with codes
     * 3 to 7. An inputCaps of 256 sets only bit 8.
     */
    AXIS_D3110(13, "D3110", "D3110", "Connectivity Hub", "ARMV7HF", 2, 248, 256, -12, 75, 1, 0, -57, 0, 0, 13, 3, 0, 0),
    AXIS_C8110(14, "C8110", "C8110", "Audio Bridge", "ARMV7HF", 1, 11, 6, -12, 75, 1, 2, -95, 0, 0, 2, 3, 0, 0),
    AXIS_C1510(15, "C1510", "C1510", "Pendant Speaker", "ARMV7HF", 1, 7, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_C1511(16, "C1511", "C1511", "Pendant Speaker", "ARMV7HF", 1, 7, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_C1610_VE(17, "C1610-VE", "C1610-VE", "Sound Projector", "ARMV7HF", 1, 7, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_C1110_E(18, "C1110-E", "C1110-E", "Cabinet Speaker", "CORTEXA53CRYPT", 1, 15, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_C1111_E(19, "C1111-E", "C1111-E", "Cabinet Speaker", "CORTEXA53CRYPT", 1, 15, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_C1310_E_MK_II(20, "C1310-E Mk II", "C1310-E-Mk-II", "Horn Speaker", "CORTEXA53CRYPT", 1, 4, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 0, 0),
    AXIS_C1410_MK_II(21, "C1410 Mk II", "C1410-Mk-II", "Mini Speaker", "CORTEXA53CRYPT", 1, 4, 6, -12, 75, 1, 6, -95, 0, 0, 13, 3, 127, 0),
    AXIS_Q9307_LV(22, "Q9307-LV", "Q9307-LV", "Dome Camera", "CORTEXA53CRYPT", 1, 4, 0, -12, 75, 1, 0, -95, 0, 0, 26, 3, 3, 0),
    AXIS_XC1311(23, "XC1311", "XC1311", "Explosion-Protected Horn Speaker", "CORTEXA53CRYPT", 1, 4, 4, -12, 75, 1, 0, -95, 0, 0, 13, 6, 0, 0),
    AXIS_C6110(24, "C6110", "C6110", "Paging Console", "CORTEXA53CRYPT", 1, 4, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_D3110_MK_II(25, "D3110 Mk II", "D3110-Mk-II", "Connectivity Hub", "CORTEXA53CRYPT", 2, 248, 256, -12, 75, 1, 0, -95, 0, 0, 9, 3, 0, 0),
    /**
     * With outputNumber 0 and sled 327, getCapabilities returns only STROBE for this row, the same
     * as for AXIS_D4100_E.
     */
    AXIS_D4100_VE_MK_II(26, "D4100-VE Mk II", "D4100-VE-Mk-II", "Strobe Siren", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 0, 0, -95, 0, 0, 23, 3, 0, 327),
    AXIS_D4200_VE(27, "D4200-VE", "D4200-VE", "Strobe Speaker", "CORTEXA53CRYPT", 1, 15, 4, -12, 75, 1, 6, -95, 0, 0, 26, 3, 127, 511),
    /**
     * Only this row and AXIS_C1720 have a nonzero displayNumber, so only they gain DISPLAY. With
     * one output and sled 127, this row yields AUDIO, STROBE and DISPLAY.
     */
    AXIS_C1710(28, "C1710", "C1710", "Display Speaker", "CORTEXA53CRYPT", 1, 15, 2, -12, 75, 1, 6, -95, 0, 1, 30, 6, 127, 127),
    AXIS_Q9227_SLV(29, "Q9227-SLV", "Q9227-SLV", "Network Camera", "CORTEXA53CRYPT", 1, 4, 256, -12, 40, 1, 16, -57, 0, 0, 13, 3, 0, 0),
    AXIS_C1720(30, "C1720", "C1720", "Display Speaker", "CORTEXA53CRYPT", 1, 15, 6, -12, 75, 1, 6, -95, 0, 1, 30, 6, 127, 127),
    AXIS_D4100_E(31, "D4100-E", "D4100-E", "Strobe Siren", "ARMV7HF", 0, 0, 0, -12, 75, 0, 0, -95, 0, 0, 13, 3, 0, 327),
    AXIS_D6310(32, "D6310", "D6310", "Air Quality Sensor", "CORTEXA53CRYPT", 1, 4, 0, -10, 40, 1, 16, -60, 0, 0, 13, 3, 0, 15),
    AXIS_A8207_VE_MK2(33, "A8207-VE Mk II", "A8207-VE-Mk-II", "Network Video Door Station", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I5304(34, "I5304", "I5304", "Network Answering Unit", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I7010_VE_SAFETY(35, "I7010-VE Safety", "I7010-VE-Safety", "Safety Network Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I7010_VE(36, "I7010-VE", "I7010-VE", "Network Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I7020(37, "I7020", "I7020", "Network Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I8016_LVE(38, "I8016-LVE", "I8016-LVE", "Network Video Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I8116_E(39, "I8116-E", "I8116-E", "Network Video Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I8303_VE(40, "I8303-VE", "I8303-VE", "Network Video Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    AXIS_I8307_VE(41, "I8307-VE", "I8307-VE", "Network Video Intercom", "CORTEXA53CRYPT", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0),
    /**
     * Unlike AXIS_UNKNOWN, this row has outputNumber 1, so getCapabilities reports AUDIO for it.
     */
    AXIS_BRAND_MAX(42, "__AXIS_MAX__", "__AXIS_MAX__", "", "WIN64", 0, 0, 0, -12, 75, 1, 0, -95, 0, 0, 13, 3, 0, 0);

    private final int code;
    /**
     * getAxisType returns the first row whose mn matches, so a duplicated mn would leave every
     * later row with that mn unreachable.
     */
    private final String mn; // Model number
    /**
     * In the shown rows tn equals mn with spaces replaced by hyphens, as with C1310-E Mk II and
     * C1310-E-Mk-II.
     */
    private final String tn;
    private final String fn;
    private final String arch; // Processor architecture

    private final int inputNumber;
    /**
     * Bit n set selects the DevEAxisInputType whose code is n. A value of 0 gives an empty input
     * type list.
     */
    private final int inputTypes;
    /**
     * Read the same way against DevBAxisInputCap codes; a value of 6 sets bits 1 and 2.
     */
    private final int inputCaps;
    /**
     * In every row the gain minimum does not exceed its maximum, both for these input gains and
     * for the output gains below.
     */
    private final int inputGmin;
    private final int inputGmax;

    private final int outputNumber;
    private final int outputCaps;
    private final int outputGmin;
    private final int outputGmax;

    private final int displayNumber;

    private final int power;
    private final int poe; // PoE power
    private final int aled; // Addressable LED lights
    /**
     * Any positive value makes DeviceUtil report STROBE; six rows have one.
     */
    private final int sled; // Strobe LED lights

    DevETypeAxis(int code, String mn, String tn, String fn, String arch, int inputNumber, int inputTypes, int inputCaps,
            int inputGmin, int inputGmax, int outputNumber, int outputCaps, int outputGmin, int outputGmax,
            int displayNumber, int power, int poe, int aled, int sled) {
        this.code = code;
        this.mn = mn;
        this.tn = tn;
        this.fn = fn;
        this.arch = arch;
        this.inputNumber = inputNumber;
        this.inputTypes = inputTypes;
        this.inputCaps = inputCaps;
        this.inputGmin = inputGmin;
        this.inputGmax = inputGmax;
        this.outputNumber = outputNumber;
        this.outputCaps = outputCaps;
        this.outputGmin = outputGmin;
        this.outputGmax = outputGmax;
        this.displayNumber = displayNumber;
        this.power = power;
        this.poe = poe;
        this.aled = aled;
        this.sled = sled;
    }

}
