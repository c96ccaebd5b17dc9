/*
 * Mutable change record that is filled through its setters, e.g. id 5 with operation UPDATE. It
 * has only the implicit no-argument constructor.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.Getter;
import lombok.Setter;

/**
 * Bean sent over web socket about a changed record: its id, its type (table) and the operation.
 */
@Getter
@Setter
public class BasicNotificationEvent {
    private Integer id;

    private String type;

    /**
     * INSERT, UPDATE or DELETE.
     */
    private String operation;
}
