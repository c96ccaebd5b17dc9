/*
 * Holds a node's name under an identity key, with Lombok accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of db_itf_instances: the nodes of the installation.
 */
@Getter
@Setter
@ToString
public class DbItfInstancesBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
}
