/*
 * Stores the licence as String data next to a nullable state code, under an identity key.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of lic_sources_installed: an uploaded licence (data) and the state {LicEState} the
 * licence manager gives it.
 */
@Getter
@Setter
@ToString
public class LicSourcesInstalledBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer state;
    protected String data;
}
