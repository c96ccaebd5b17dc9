/*
 * Mutable bean for one change pushed to a topic's subscribers; Lombok generates the accessors and
 * the empty constructor.
 */
package com.dortedex.aam.admin.notification.base;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One change sent to the subscribers of a topic.
 *
 * @param <T> type of the changed data
 */
@Getter
@Setter
@NoArgsConstructor
public class NotificationItem<T> {
    /**
     * Payload of the change, typed by the caller through T.
     */
    private T data;

    /**
     * Lower-case name of a {@link WsActionType}.
     */
    private String action;

    /**
     * Topic the item is published to.
     */
    private String topic;

    /**
     * True when the client has to reload all data of the topic instead of applying this item.
     */
    private boolean reloadNeeded;
}
