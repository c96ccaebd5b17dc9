/*
 * Base for STOMP publishers: a subclass supplies only the destination through getTopic, and
 * sendMessage logs the notification's JSON form, then passes the notification with JSON
 * content-type headers to the injected template for that destination.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.MessageHeaderInitializer;
import org.springframework.util.MimeType;

@Slf4j
public abstract class AbstractSender {
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    protected AbstractSender(SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    abstract String getTopic();

    /**
     * A payload Jackson cannot serialize ends the call with a RuntimeException before anything is
     * sent.
     */
    public void sendMessage(JsonRpcNotification<?> payload) {
        ObjectMapper mapper = new ObjectMapper();
        String stringPayload = null;
        try {
            stringPayload = mapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        log.debug("Sender sending stomp message " + stringPayload);

        messagingTemplate.convertAndSend(getTopic(), payload, this.createHeaders(this.messagingTemplate.getHeaderInitializer()));
    }

    /**
     * Starts a MESSAGE-type accessor and applies the template's header initializer when one is
     * set.
     */
    private MessageHeaders createHeaders(MessageHeaderInitializer headerInitializer) {
        SimpMessageHeaderAccessor headerAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        if (headerInitializer != null) {
            headerInitializer.initHeaders(headerAccessor);
        }

        headerAccessor.setContentType(MimeType.valueOf("application/json"));

        // Keeping the accessor mutable lets the template go on adding headers, such as the
        // destination, to these same headers.
        headerAccessor.setLeaveMutable(true);
        return headerAccessor.getMessageHeaders();
    }
}
