/*
 * Turns a failed client STOMP frame into the ERROR frame sent back to that client.
 * handleClientMessageProcessingError first walks the cause chain with findAxisError. When it finds
 * an AxisErrorException that carries a response, it builds its own ERROR headers, copies the
 * client's receipt and serializes the response with toJson. It then hands both to the inherited
 * handleInternal. Otherwise it defers to the superclass, passing the innermost cause.
 */
package com.dortedex.aam.admin.config.stomp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;

import java.nio.charset.StandardCharsets;

import org.springframework.core.NestedExceptionUtils;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.messaging.StompSubProtocolErrorHandler;

/**
 * Builds the STOMP ERROR frame for a client frame that failed. An {@link AxisErrorException}
 * (e.g. a refused SUBSCRIBE) gives its message in the "message" header and its error body as
 * JSON payload; anything else gives the message of its innermost cause, as Spring does by default.
 */
public class StompErrorHandler extends StompSubProtocolErrorHandler {

    /**
     * One shared mapper with default settings, reused for every error because it is never
     * reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public Message<byte[]> handleClientMessageProcessingError(Message<byte[]> clientMessage, Throwable ex) {
        AxisErrorException axisErrorException = findAxisError(ex);
        if (axisErrorException == null || axisErrorException.getAxisErrorResponse() == null) {
            // The message of the interceptor's exception (e.g. a refused token), not the channel's.
            return super.handleClientMessageProcessingError(clientMessage, NestedExceptionUtils.getMostSpecificCause(ex));
        }
        AxisErrorResponse response = axisErrorException.getAxisErrorResponse();
        StompHeaderAccessor accessor = StompHeaderAccessor.create(StompCommand.ERROR);
        accessor.setMessage(axisErrorException.getMessage());
        accessor.setContentType(MimeTypeUtils.APPLICATION_JSON);
        // Leaves the headers mutable once the message is built, so later steps can still change
        // them.
        accessor.setLeaveMutable(true);
        StompHeaderAccessor clientAccessor = null;
        if (clientMessage != null) {
            clientAccessor = MessageHeaderAccessor.getAccessor(clientMessage, StompHeaderAccessor.class);
            // A client that asked for a receipt gets it back as receipt-id, which lets it match
            // the ERROR to the frame that failed.
            if (clientAccessor != null && clientAccessor.getReceipt() != null) {
                accessor.setReceiptId(clientAccessor.getReceipt());
            }
        }
        // The original exception, not the AxisErrorException found inside it, goes to
        // handleInternal. The client's accessor goes with it and is null when the client message
        // had none.
        return handleInternal(accessor, toJson(response), ex, clientAccessor);
    }

    /**
     * The interceptor's exception reaches here wrapped by the channel (MessageDeliveryException).
     */
    private static AxisErrorException findAxisError(Throwable ex) {
        Throwable t = ex;
        while (t != null) {
            if (t instanceof AxisErrorException axisErrorException) {
                return axisErrorException;
            }
            // Stops when a throwable names itself as its cause, so such a chain ends instead of
            // revisiting the same throwable.
            t = t.getCause() == t ? null : t.getCause();
        }
        return null;
    }

    private static byte[] toJson(AxisErrorResponse response) {
        try {
            return MAPPER.writeValueAsBytes(response);
        } catch (JsonProcessingException e) {
            // If serialization fails, the payload falls back to the error's message as UTF-8 text.
            // String.valueOf writes a null message as "null".
            return String.valueOf(response.getError().getMessage()).getBytes(StandardCharsets.UTF_8);
        }
    }
}
