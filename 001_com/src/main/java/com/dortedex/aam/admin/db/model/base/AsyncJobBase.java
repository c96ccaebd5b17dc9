/*
 * Keeps the state of one job: its timestamps and expiry, the status name, the active and cancel
 * flags, the operation, a set of locks strings, and the request and result text.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of async_job: an asynchronous job of /webapi/v1/jobs. status holds an AsyncJobStatus
 * name; requestInfo and resultInfo hold JSON text. A null id, createdAt or modifiedAt takes the
 * database default.
 */
@Getter
@Setter
@ToString
public class AsyncJobBase {

    @Id(type = IdType.PASSED)
    protected UUID id;
    protected LocalDateTime createdAt;
    protected LocalDateTime modifiedAt;
    protected LocalDateTime expireIn;
    protected String status;
    /**
     * Primitive, so it reads false until set and Lombok names the getter isActive. cancel is a
     * boxed Boolean and can be null instead.
     */
    protected boolean active;
    protected Boolean cancel;
    protected String operation;
    protected Set<String> locks;
    protected String requestInfo;
    protected String resultInfo;
}
