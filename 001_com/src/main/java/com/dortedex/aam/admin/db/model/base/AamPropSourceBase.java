/*
 * Attaches a source (sourceid) to a prop (propid) with a priority, a volume and the enable and
 * mute codes. It carries its own uuid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamPropSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected UUID uuid;
    protected Integer propid;
    protected Integer sourceid;
    protected Integer priority;
    /**
     * NetspkEAamDefaultBool codes, like mute.
     */
    protected Integer enable;
    protected Integer mute;
    protected Integer volume;
}
