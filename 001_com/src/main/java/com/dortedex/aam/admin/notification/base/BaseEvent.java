/*
 * Mutable bean describing one changed table row; Lombok generates the accessors and the
 * no-argument constructor.
 */
package com.dortedex.aam.admin.notification.base;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A database change as handed to a producer: the table, the key of the changed row, the action
 * and the row itself as JSON text.
 */
@Getter
@Setter
@NoArgsConstructor
public class BaseEvent {
    /**
     * Table name in lower case.
     */
    private String table;

    /**
     * An Integer, so it may be null when no key is set.
     */
    private Integer primaryKey;

    /**
     * Kind of change applied to the row.
     */
    private WsActionType action;

    /**
     * The row as JSON text; keys are the column names. Read with NotificationUtil.parseProperties.
     */
    private String properties;
}
