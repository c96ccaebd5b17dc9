/*
 * Carries only an identity key, one row per running node, with Lombok accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of db_itf_active_instances: the nodes now running.
 */
@Getter
@Setter
@ToString
public class DbItfActiveInstancesBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
}
