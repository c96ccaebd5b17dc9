/*
 * Generic envelope whose params may be any object. The jsonrpc field is final and fixed at "2.0",
 * so Lombok generates only its getter.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON-RPC 2.0 notification (a request without id) sent to STOMP subscribers.
 *
 * @param <T> type of the parameters
 */
@Getter
@Setter
public class JsonRpcNotification<T> {
    private final String jsonrpc = "2.0";

    private String method;

    private T params;
}
