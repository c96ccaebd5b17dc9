/*
 * Adds one channel interceptor to the inbound STOMP channel, so every frame from a client passes
 * through it before it reaches the controllers or the broker. The interceptor arrives as a lazy
 * proxy, and the real bean is built when the first frame calls it, not at startup.
 */
package com.dortedex.aam.admin.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Puts {@link AuthChannelInterceptorAdapter} on the client inbound channel, so that STOMP CONNECT
 * signs the user in and SUBSCRIBE is checked against the producers' topics and permissions.
 * Spring merges this configurer with {@link WebSocketStompConfig}.
 */
@Configuration
public class StompSecurityConfig implements WebSocketMessageBrokerConfigurer {

    private final AuthChannelInterceptorAdapter authChannelInterceptorAdapter;

    /**
     * Lazy, so that the sign-in beans behind the interceptor are not built while the broker
     * configuration collects its configurers.
     */
    public StompSecurityConfig(@Lazy AuthChannelInterceptorAdapter authChannelInterceptorAdapter) {
        this.authChannelInterceptorAdapter = authChannelInterceptorAdapter;
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Adds to the chain rather than replacing it, so interceptors registered by other
        // configurers stay in place.
        registration.interceptors(authChannelInterceptorAdapter);
    }
}
