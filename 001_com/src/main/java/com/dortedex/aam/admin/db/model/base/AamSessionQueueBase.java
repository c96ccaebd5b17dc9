/*
 * Holds a session queue's identity key and a lifetime value. Both are nullable Integers with
 * Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_session_queue.
 */
@Getter
@Setter
@ToString
public class AamSessionQueueBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer lifetime;
}
