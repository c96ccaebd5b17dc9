package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

/** Device type according to product names, see section 3 Product and Component Identification of AAM Reference Guide */
public enum NetspkEAamDevType implements HasCode {

   /** Unknown device */
   UNKNOWN(0, "", ""),
   /** C1004-E Cabinet Speaker */
   C1004_E(1, "C1004-E", "Cabinet Speaker"),
   /** C2005 Ceiling Speaker */
   C2005(2, "C2005", "Ceiling Speaker"),
   /** C3003-E Horn Speaker */
   C3003_E(3, "C3003-E", "Horn Speaker"),
   /** C8033 Audio Bridge */
   C8033(4, "C8033", "Audio Bridge"),
   /** C8210 Audio Bridge */
   C8210(5, "C8210", "Audio Bridge"),
   /** Shaun */
   SHAUN(6, "Shaun", ""),
   /** C1310-E Horn Speaker */
   C1310_E(7, "C1310-E", "Horn Speaker"),
   /** C1410 Mini Speaker */
   C1410(8, "C1410", "Mini Speaker"),
   /** SIPMIC */
   SIP_MIC(9, "SIPMIC", ""),
   /** APP */
   APP(10, "APP", ""),
   /** C1210-E Ceiling Speaker */
   C1210_E(11, "C1210-E", "Ceiling Speaker"),
   /** C1211-E Ceiling Speaker */
   C1211_E(12, "C1211-E", "Ceiling Speaker"),
   /** D3110 Connectivity Hub */
   D3110(13, "D3110", "Connectivity Hub"),
   /** C8110 Audio Bridge */
   C8110(14, "C8110", "Audio Bridge"),
   /** C1510 Pendant Speaker */
   C1510(15, "C1510", "Pendant Speaker"),
   /** C1511 Pendant Speaker */
   C1511(16, "C1511", "Pendant Speaker"),
   /** C1610-VE Sound Projector */
   C1610_VE(17, "C1610-VE", "Sound Projector"),
   /** C1110-E Cabinet Speaker */
   C1110_E(18, "C1110-E", "Cabinet Speaker"),
   /** C1111-E Cabinet Speaker */
   C1111_E(19, "C1111-E", "Cabinet Speaker"),
   /** C1310-E Mk II Horn Speaker */
   C1310_E_MK_II(20, "C1310-E Mk II", "Horn Speaker"),
   /** C1410 Mk II Mini Speaker */
   C1410_MK_II(21, "C1410 Mk II", "Mini Speaker"),
   /** Q9307-LV Dome Camera */
   Q9307_LV(22, "Q9307-LV", "Dome Camera"),
   /** XC1311 Explosion-Protected Horn Speaker */
   XC1311(23, "XC1311", "Explosion-Protected Horn Speaker");

   /**
    * getCode returns this field, not ordinal(), so reordering the constants does not change their
    * codes. The codes run from 0 to 23 without repeats.
    */
   private final int code;
   /**
    * Product name. It is empty for UNKNOWN.
    */
   private final String encode;
   /**
    * Empty for UNKNOWN, SHAUN, SIP_MIC and APP, so callers must handle a blank description.
    */
   private final String desc;

   NetspkEAamDevType(int code, String encode, String desc) {
      this.code = code;
      this.encode = encode;
      this.desc = desc;
   }

   @Override
   public int getCode() {
      return code;
   }

   /** Encoded product name */
   public String getEncode() {
      return encode;
   }

   /** Description */
   public String getDesc() {
      return desc;
   }

}
