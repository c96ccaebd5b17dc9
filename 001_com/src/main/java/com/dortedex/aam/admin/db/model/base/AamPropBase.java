/*
 * Holds the settings of one zone, site or device sink: the enable and mute codes, the muteenable
 * flag, an audio profile, mcastport and mcastttl, and the crypt code.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_prop: the properties of a zone, site or device sink, found by objecttype and
 * objectid.
 */
@Getter
@Setter
@ToString
public class AamPropBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Assigned by the database default on insert.
     */
    protected UUID uuid;
    protected Integer objecttype;
    protected Integer objectid;
    /**
     * NetspkEAamDefaultBool code.
     */
    protected Integer enable;
    /**
     * NetspkEAamDefaultBool code: the zone's "muted" flag.
     */
    protected Integer mute;
    /**
     * Boxed Boolean, while enable and mute above are integer codes.
     */
    protected Boolean muteenable;
    protected Integer audioprofileid;
    protected Integer mcastport;
    protected Integer mcastttl;
    /**
     * Written as a NetspkEAamPropType code: SITE when stream encryption is on.
     */
    protected Integer crypt;
}
