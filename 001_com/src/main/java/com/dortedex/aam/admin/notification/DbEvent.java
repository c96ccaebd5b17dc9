/*
 * Mutable bean for an older-format notification; Lombok generates the accessors and the
 * no-argument constructor.
 */
package com.dortedex.aam.admin.notification;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A notification of the older format: a NetspkEAamNotify code, an action and the changed values.
 */
@Getter
@Setter
@NoArgsConstructor
public class DbEvent {
    /**
     * NetspkEAamNotify code.
     */
    private Integer notification;

    /**
     * A plain string, unlike BaseEvent, which types its action as WsActionType.
     */
    private String action;

    /**
     * Column name to value.
     */
    private Map<String, Object> data;
}
