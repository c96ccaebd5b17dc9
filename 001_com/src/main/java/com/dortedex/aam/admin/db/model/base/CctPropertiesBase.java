/*
 * Holds only a name under an identity key. Ports pick it up through their propertiesid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of cct_properties: a property set referenced by cct_ports.propertiesid.
 */
@Getter
@Setter
@ToString
public class CctPropertiesBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
}
