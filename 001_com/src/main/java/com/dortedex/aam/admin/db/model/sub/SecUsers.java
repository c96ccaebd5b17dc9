/*
 * Security user row whose owner type can be set from SecEUserOwnerType; the setter stores only the
 * enum's code in ownerType.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SecUsersBase;

import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecUsers extends SecUsersBase {

    /**
     * A null argument throws NullPointerException.
     */
    public void setOwnerTypeEnum(SecEUserOwnerType ownerTypeEnum) {
        this.ownerType = ownerTypeEnum.getCode();
    }
}
