/*
 * Registry of STOMP session ids per user name, kept in one thread-safe map of concurrent sets.
 * Sessions are added and removed one at a time, and are removed for whichever user holds them when
 * a web socket closes. disconnectUser removes all of a user's sessions at once and sends each of
 * them an ERROR frame through the client outbound channel.
 */
package com.dortedex.aam.admin.config.stomp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

/**
 * Keeps the STOMP sessions of each user, so that all connections of a user can be closed, e.g.
 * after the user was renamed.
 */
@Slf4j
@Component
public class StompConnectionHolder {
    /**
     * User name to the ids of its STOMP sessions.
     */
    private final Map<String, Set<String>> userSessions = new ConcurrentHashMap<>();

    private final MessageChannel clientOutboundChannel;

    /**
     * The outbound channel is looked up lazily, because the broker configuration that defines it
     * needs this holder.
     */
    public StompConnectionHolder(@Lazy @Qualifier("clientOutboundChannel") MessageChannel clientOutboundChannel) {
        this.clientOutboundChannel = clientOutboundChannel;
    }

    public void registerUserSession(String username, String sessionId) {
        // A user's set is created on first use. Adding the same session id twice keeps it once,
        // because it is a set.
        userSessions.computeIfAbsent(username, u -> ConcurrentHashMap.newKeySet()).add(sessionId);
    }

    public void unregisterUserSession(String username, String sessionId) {
        userSessions.computeIfPresent(username, (u, sessions) -> {
            sessions.remove(sessionId);
            // Returning null from computeIfPresent removes the user's entry, so users without
            // sessions leave no empty sets behind.
            return sessions.isEmpty() ? null : sessions;
        });
    }

    /**
     * Forgets the session for whichever user holds it; called when its web socket closes.
     */
    public void unregisterSession(String sessionId) {
        // The owner of the session is not known here, so every user is tried. The call changes
        // nothing for users who do not hold the id, and its cost grows with the number of
        // connected users.
        userSessions.keySet().forEach(username -> unregisterUserSession(username, sessionId));
    }

    /**
     * Closes every STOMP session of the user. The client gets an ERROR frame "Session closed." and
     * the web socket is closed.
     */
    public void disconnectUser(String username) {
        // A null name returns at once, because ConcurrentHashMap.remove would throw
        // NullPointerException on a null key.
        if (username == null) {
            return;
        }
        // remove takes the whole set in one step. A session registered for this user afterwards
        // goes into a new set and is not closed here.
        Set<String> sessions = userSessions.remove(username);
        if (sessions == null) {
            return;
        }
        for (String sessionId : sessions) {
            log.info("Closing STOMP session {} of user {}", sessionId, username);
            StompHeaderAccessor accessor = StompHeaderAccessor.create(StompCommand.ERROR);
            accessor.setMessage("Session closed.");
            accessor.setSessionId(sessionId);
            accessor.setLeaveMutable(true);
            // The body is empty because the ERROR frame needs only its headers. The session id
            // header routes it to that one connection.
            clientOutboundChannel.send(MessageBuilder.createMessage(new byte[0], accessor.getMessageHeaders()));
        }
    }
}
