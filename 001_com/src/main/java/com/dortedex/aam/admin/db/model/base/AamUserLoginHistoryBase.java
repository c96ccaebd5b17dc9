/*
 * Links each event code to its user through userid. time is a LocalDateTime, so it holds no time
 * zone or offset.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_user_login_history: one sign-in or sign-out {NetspkEAamUserEvent} of a user. A
 * null time takes the database default (now).
 */
@Getter
@Setter
@ToString
public class AamUserLoginHistoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer userid;
    protected Integer event;
    protected LocalDateTime time;
}
