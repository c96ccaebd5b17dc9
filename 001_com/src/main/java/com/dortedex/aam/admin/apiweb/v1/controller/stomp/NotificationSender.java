/*
 * Spring component that publishes a JsonRpcNotification to a destination through the
 * SimpMessagingTemplate, which converts the payload. Each message gets a fresh header set from
 * createHeaders. That method starts a MESSAGE header set, lets the template's header initializer
 * add its headers if one is configured, and marks the content as JSON.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeTypeUtils;

/**
 * Sends notifications to the subscribers of a STOMP topic.
 */
@Slf4j
@Component
public class NotificationSender {
    private final SimpMessagingTemplate messagingTemplate;

    public NotificationSender(SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    /**
     * Sends the payload as JSON to the topic.
     */
    public void sendMessage(JsonRpcNotification<?> payload, String topic) {
        log.debug("Sending stomp message to {}", topic);
        messagingTemplate.convertAndSend(topic, payload, createHeaders());
    }

    private MessageHeaders createHeaders() {
        SimpMessageHeaderAccessor headerAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        // The header initializer is optional on the template, so this check keeps a template
        // without one from causing a NullPointerException.
        if (messagingTemplate.getHeaderInitializer() != null) {
            messagingTemplate.getHeaderInitializer().initHeaders(headerAccessor);
        }
        headerAccessor.setContentType(MimeTypeUtils.APPLICATION_JSON);
        // Leaving the accessor mutable lets the template set the destination on this same header
        // set while sending.
        headerAccessor.setLeaveMutable(true);
        return headerAccessor.getMessageHeaders();
    }
}
