/*
 * Configures STOMP messaging over WebSocket. An in-memory broker delivers /topic destinations, and
 * messages sent to /app are routed to application handlers. Transport limits are set, and each
 * connection handler is wrapped by a factory that shares StompConnectionHolder. A fixed list of
 * endpoint paths is registered, each restricted to the configured origins, both as a plain
 * WebSocket and with a SockJS fallback.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.config.stomp.ConnectionWebSocketHandlerDecoratorFactory;
import com.dortedex.aam.admin.config.stomp.StompConnectionHolder;
import com.dortedex.aam.admin.config.stomp.StompErrorHandler;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

/**
 * Stomp (Simple Text Oriented Messaging Protocol) Web socket config
 */
@EnableWebSocket
@EnableWebSocketMessageBroker
@Configuration
public class WebSocketStompConfig implements WebSocketMessageBrokerConfigurer {

    /**
     * Spring converts a comma-separated property value into this array.
     */
    @Value("${status-notification.allowed-origins}")
    private String[] allowedOrigins;

    private final StompConnectionHolder stompConnectionHolder;

    public WebSocketStompConfig(StompConnectionHolder stompConnectionHolder) {
        this.stompConnectionHolder = stompConnectionHolder;
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // Messages for /topic destinations are fanned out in memory to every subscriber.
        config.enableSimpleBroker("/topic");
        // Client frames sent to destinations starting with /app go to message-handling methods,
        // not straight to the broker.
        config.setApplicationDestinationPrefixes("/app");
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
        // 1024 * 1024 = 1048576 bytes, the cap for one inbound message and for buffered outbound
        // data per session.
        registration.setMessageSizeLimit(1024 * 1024);
        registration.setSendBufferSizeLimit(1024 * 1024);
        // 20 * 1000 = 20000 ms allowed for a single send before the session is treated as too
        // slow.
        registration.setSendTimeLimit(20 * 1000); //ms
        // Every WebSocket handler is wrapped by this factory, which hands the shared
        // StompConnectionHolder to each wrapper.
        registration.setDecoratorFactories(new ConnectionWebSocketHandlerDecoratorFactory(stompConnectionHolder));
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {

        // Errors from processing inbound STOMP frames go to this handler, which shapes the ERROR
        // frame sent back to the client.
        registry.setErrorHandler(new StompErrorHandler());

        List<String> stomplist = Arrays.asList("/stomp/notifications", "/api/v1.1/notifications",
                "/stomp/notification/clock",
                "/stomp/notification/devices",
                "/stomp/notification/scheduler",
                "/stomp/notification/volumes",
                "/stomp/notification/devicedetail",
                "/stomp/notification/testtone",
                "/stomp/notification/sipmic",
                "/stomp/notification/sipserver",
                "/stomp/notification/contentzone",
                "/stomp/notification/physicalzone",
                "/stomp/notification/report",
                "/stomp/notification/medianetsource",
                "/stomp/notification/accessory",
                "/stomp/notification/volumecontrol",
                "/stomp/notification/agenda",
                "/stomp/notification/dashboardhints");

        // Each path gets a plain WebSocket endpoint and a SockJS endpoint, both limited to the
        // same origins.
        for (String s : stomplist) {
            registry.addEndpoint(s).setAllowedOrigins(allowedOrigins);
            registry.addEndpoint(s).setAllowedOrigins(allowedOrigins).withSockJS();
        }
    }
}
