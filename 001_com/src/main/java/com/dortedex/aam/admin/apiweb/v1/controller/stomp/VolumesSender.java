/*
 * Spring component that publishes JSON-RPC notifications through the inherited send logic, always
 * to the "/topic/volumes" broker destination.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class VolumesSender extends AbstractSender {

    public VolumesSender(SimpMessagingTemplate messagingTemplate) {
        super(messagingTemplate);
    }

    @Override
    String getTopic() {
        return "/topic/volumes";
    }
}
