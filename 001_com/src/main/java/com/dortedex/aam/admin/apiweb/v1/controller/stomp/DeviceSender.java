/*
 * Spring component publishing JSON-RPC notifications through the inherited send logic, always to
 * the "/topic/devices" broker destination.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DeviceSender extends AbstractSender {

	public DeviceSender(SimpMessagingTemplate messagingTemplate) {
		super(messagingTemplate);
	}

	@Override
	String getTopic() {
		return "/topic/devices";
	}
}
