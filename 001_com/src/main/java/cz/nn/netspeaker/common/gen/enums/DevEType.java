/*
 * Lists the supported device models, each with a numeric code and the mn string that
 * DeviceUtil.getAxisType uses to find the matching DevETypeAxis row. Lombok's @Getter supplies
 * getCode and getMn.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DevEType implements HasCode {

    /**
     * Codes run from 0 here to 42 at AXIS_BRAND_MAX without gaps, equal to each constant's
     * ordinal. Every constant has a DevETypeAxis constant with the same code and mn.
     */
    AXIS_UNKNOWN(0, "__AXIS_UNKNOWN__"),
    AXIS_C1004_E(1, "C1004-E"),
    AXIS_C2005(2, "C2005"),
    AXIS_C3003_E(3, "C3003-E"),
    AXIS_C8033(4, "C8033"),
    AXIS_C8210(5, "C8210"),
    AXIS_SHAUN(6, "SHAUN"),
    AXIS_C1310_E(7, "C1310-E"),
    AXIS_C1410(8, "C1410"),
    AXIS_SIP_MIC(9, "SIPMIC"),
    AXIS_APP(10, "APP"),
    AXIS_C1210_E(11, "C1210-E"),
    AXIS_C1211_E(12, "C1211-E"),
    AXIS_D3110(13, "D3110"),
    AXIS_C8110(14, "C8110"),
    AXIS_C1510(15, "C1510"),
    AXIS_C1511(16, "C1511"),
    AXIS_C1610_VE(17, "C1610-VE"),
    AXIS_C1110_E(18, "C1110-E"),
    AXIS_C1111_E(19, "C1111-E"),
    AXIS_C1310_E_MK_II(20, "C1310-E Mk II"),
    AXIS_C1410_MK_II(21, "C1410 Mk II"),
    AXIS_Q9307_LV(22, "Q9307-LV"),
    AXIS_XC1311(23, "XC1311"),
    AXIS_C6110(24, "C6110"),
    AXIS_D3110_MK_II(25, "D3110 Mk II"),
    AXIS_D4100_VE_MK_II(26, "D4100-VE Mk II"),
    AXIS_D4200_VE(27, "D4200-VE"),
    AXIS_C1710(28, "C1710"),
    AXIS_Q9227_SLV(29, "Q9227-SLV"),
    AXIS_C1720(30, "C1720"),
    AXIS_D4100_E(31, "D4100-E"),
    AXIS_D6310(32, "D6310"),
    AXIS_A8207_VE_MK2(33, "A8207-VE Mk II"),
    AXIS_I5304(34, "I5304"),
    AXIS_I7010_VE_SAFETY(35, "I7010-VE Safety"),
    AXIS_I7010_VE(36, "I7010-VE"),
    AXIS_I7020(37, "I7020"),
    AXIS_I8016_LVE(38, "I8016-LVE"),
    AXIS_I8116_E(39, "I8116-E"),
    AXIS_I8303_VE(40, "I8303-VE"),
    AXIS_I8307_VE(41, "I8307-VE"),
    AXIS_BRAND_MAX(42, "__AXIS_MAX__");

    private final int code;
    private final String mn;

    /**
     * The constructor argument named value is what getMn returns.
     */
    DevEType(int code, String value) {
        this.code = code;
        this.mn = value;
    }

}
