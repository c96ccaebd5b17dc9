package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Class represents table of AamZone
 */
@Getter
@Setter
@NoArgsConstructor
public class AamZoneBase {
    
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * A zone carries a UUID as well as the database-assigned integer id; the two are separate
     * values.
     */
    protected UUID uuid;
    protected Integer siteid;
    protected Integer type;
    protected String name;
    protected Integer apipriority;
    /**
     * Custom id given by an API client; unique.
     */
    protected String clientid;
    
}
