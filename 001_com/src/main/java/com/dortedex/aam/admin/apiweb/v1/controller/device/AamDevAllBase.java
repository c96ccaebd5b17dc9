/*
 * Holds one device record as plain fields; Lombok generates getters, setters and toString, and
 * subclasses can also reach the protected fields directly.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamDevAllBase {

    protected String stringid;
    /**
     * id is the only field marked as the mapper's identity key.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String description;
    protected String fwversion;
    protected String ipaddr;
    protected String name;
    protected String productname;
    protected Integer type;
    protected Integer status;

}
