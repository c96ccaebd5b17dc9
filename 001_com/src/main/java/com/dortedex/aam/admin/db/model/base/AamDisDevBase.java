/*
 * Mutable model of a device row holding firmware version, IP address and product name; Lombok adds
 * accessors and toString, and id is the identity key.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamDisDevBase {
    protected String stringid;
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String fwversion;
    protected String ipaddr;
    protected String productname;
    protected Integer type;
    protected Integer status;
}
