/*
 * Sets per-category volume limits of one prop. The current volume sits beside its default, minimum
 * and maximum, all in hundredths of dB, so -600 is -6 dB.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_prop_category: volume settings of one source category of a prop. Volumes are in
 * hundredths of dB.
 */
@Getter
@Setter
@ToString
public class AamPropCategoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected UUID uuid;
    protected Integer propid;
    protected Integer categoryid;
    protected Integer volume;
    protected Integer defvolume;
    protected Integer minvolume;
    protected Integer maxvolume;
    /**
     * -1 default, 0 off, 1 on.
     */
    protected Integer mute;
}
