/*
 * Intercepts inbound STOMP frames to authenticate connections and gate subscriptions. On CONNECT,
 * the Authorization native header is turned into a principal and stored on the frame: a Bearer
 * token goes through LocalDbIntrospector, a Digest header through DigestTokenIntrospector. On
 * SUBSCRIBE, the destination must equal the topic of one injected BaseProducer, and the
 * principal's authorities must include one of that producer's permissions. After a frame is sent,
 * CONNECT and DISCONNECT frames that carry a principal register or unregister the session in
 * StompConnectionHolder, keyed by user name and session id.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.config.stomp.StompConnectionHolder;
import com.dortedex.aam.admin.error.AuthorizationWsExceptionCodes;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.util.DigestTokenIntrospector;
import com.dortedex.aam.admin.util.LocalDbIntrospector;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.stereotype.Component;

/**
 * Authentication interceptor for socket connections.
 */
@Component
public class AuthChannelInterceptorAdapter implements ChannelInterceptor {
    private final LocalDbIntrospector localDbIntrospector;
    private final DigestTokenIntrospector digestTokenIntrospector;
    private final StompConnectionHolder stompConnectionHolder;
    private final List<BaseProducer<?>> producers;

    public AuthChannelInterceptorAdapter(LocalDbIntrospector localDbIntrospector,
                                         DigestTokenIntrospector digestTokenIntrospector,
                                         StompConnectionHolder stompConnectionHolder,
                                         @Lazy List<BaseProducer<?>> producers) {
        this.localDbIntrospector = localDbIntrospector;
        this.digestTokenIntrospector = digestTokenIntrospector;
        this.stompConnectionHolder = stompConnectionHolder;
        this.producers = producers;
    }

    @Override
    public Message<?> preSend(final Message<?> message, final MessageChannel channel) throws AuthenticationException {
        // Frames without a STOMP accessor pass through untouched; the message is returned
        // unchanged in every case, so a frame is rejected only by throwing.
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        if (accessor != null) {
            if (StompCommand.CONNECT == accessor.getCommand()) {
                authorize(accessor);
            } else if (StompCommand.SUBSCRIBE == accessor.getCommand()) {
                checkPermissions(accessor);
            }
        }
        return message;
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        if (accessor != null) {
            // The session id header is required here; requireNonNull throws NullPointerException
            // if a STOMP frame lacks it.
            String sessionId = Objects.requireNonNull(message.getHeaders().get("simpSessionId")).toString();
            UsernamePasswordAuthenticationToken principal = (UsernamePasswordAuthenticationToken) accessor.getUser();
            // With no principal on the frame, the session is neither registered nor unregistered.
            if (principal != null) {
                if (StompCommand.CONNECT == accessor.getCommand()) {
                    stompConnectionHolder.registerUserSession(principal.getName(), sessionId);
                } else if (StompCommand.DISCONNECT == accessor.getCommand()) {
                    stompConnectionHolder.unregisterUserSession(principal.getName(), sessionId);
                }
            }
        }
    }

    private void authorize(StompHeaderAccessor accessor) {
        // Only the first Authorization header counts. A missing header, or a scheme other than
        // "Bearer " or "Digest ", leaves the user unset without an error, so the interceptor lets
        // the CONNECT through but every later SUBSCRIBE fails the permission check with 403.
        String authorizationHeader = accessor.getFirstNativeHeader("Authorization");
        if (authorizationHeader != null) {
            Principal principal;
            if (authorizationHeader.startsWith("Bearer ")) {
                // replace removes every occurrence of "Bearer ", not just the prefix. The
                // introspected name and authorities are copied into a
                // UsernamePasswordAuthenticationToken, which is the type checkPermissions and
                // afterSendCompletion cast the user to.
                OAuth2AuthenticatedPrincipal oauthPrincipal = localDbIntrospector.introspect(authorizationHeader.replace("Bearer ", ""));
                principal = new UsernamePasswordAuthenticationToken(oauthPrincipal.getName(), null, oauthPrincipal.getAuthorities());
                accessor.setUser(principal);
            } else if (authorizationHeader.startsWith("Digest ")) {
                // Receives the whole header, including the "Digest " prefix.
                principal = digestTokenIntrospector.introspect(authorizationHeader);
                accessor.setUser(principal);
            }
        }
    }

    private void checkPermissions(StompHeaderAccessor accessor) {
        // Takes the first producer whose topic equals the destination exactly; there is no prefix
        // or wildcard matching, so /topic/x and /topic/x/ count as different destinations.
        Optional<BaseProducer<?>> producerOpt = producers
                .stream()
                .filter(item -> item.getTopic().equals(accessor.getDestination()))
                .findFirst();

        if (producerOpt.isPresent()) {
            UsernamePasswordAuthenticationToken principal = (UsernamePasswordAuthenticationToken) accessor.getUser();
            boolean authorized = false;
            if (principal != null) {
                Collection<GrantedAuthority> authorities = principal.getAuthorities();
                authorized = hasPermission(authorities, producerOpt.get().getPermissions());
            }

            // An unknown destination yields 400 TOPIC_DOES_NOT_EXISTS; a known destination with no
            // principal, or with no matching permission, yields 403 TOPIC_FORBIDDEN. Both errors
            // carry the destination as the message argument.
            if (!authorized) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                        AuthorizationWsExceptionCodes.AXIS_AAM_TOPIC_FORBIDDEN, HttpStatus.FORBIDDEN.value(),
                        new Object[]{accessor.getDestination()}));
            }
        } else {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    AuthorizationWsExceptionCodes.AXIS_AAM_TOPIC_DOES_NOT_EXISTS, HttpStatus.BAD_REQUEST.value(),
                    new Object[]{accessor.getDestination()}));
        }
    }

    /**
     * Returns true if any authority maps to any allowed permission; empty authorities or an empty
     * permission array give false. The AtomicBoolean lets the lambda record the result, and once
     * it is true, the remaining authorities are skipped.
     */
    private boolean hasPermission(Collection<GrantedAuthority> authorities, SecEPermission[] allowedPermissions) {
        AtomicBoolean result = new AtomicBoolean();
        authorities
                .forEach(grantedAuthority -> {
                    if (!result.get())
                        result.set(Arrays
                                .stream(allowedPermissions)
                                .anyMatch(allowedPermission -> {
                                    String permission = grantedAuthority.getAuthority();
                                    // Keeps only the text after the first "ROLE_", so "ROLE_ABC"
                                    // becomes "ABC" before valueOf; an authority without that text
                                    // is looked up as it is.
                                    if (permission.contains("ROLE_"))
                                        permission = StringUtils.substringAfter(permission, "ROLE_");
                                    try {
                                        // valueOf throws for a name with no matching constant, and
                                        // such an authority then counts as no match instead of
                                        // failing the subscription.
                                        return allowedPermission.equals(SecEPermission.valueOf(permission));
                                    } catch (IllegalArgumentException ex) {
                                        return false;
                                    }
                                }));
                });

        return result.get();
    }
}
