/*
 * Decorator factory for the web socket transport. decorate wraps the handler given to it in an
 * anonymous WebSocketHandlerDecorator that overrides only afterConnectionClosed, so every other
 * callback reaches the wrapped handler unchanged. On close, it first drops the session from
 * StompConnectionHolder and then passes the event on.
 */
package com.dortedex.aam.admin.config.stomp;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;
import org.springframework.web.socket.handler.WebSocketHandlerDecoratorFactory;

/**
 * Wraps every web socket session so that the {@link StompConnectionHolder} forgets it when the
 * connection closes, also when the client left without a STOMP DISCONNECT.
 */
public class ConnectionWebSocketHandlerDecoratorFactory implements WebSocketHandlerDecoratorFactory {

    private final StompConnectionHolder stompConnectionHolder;

    public ConnectionWebSocketHandlerDecoratorFactory(StompConnectionHolder stompConnectionHolder) {
        this.stompConnectionHolder = stompConnectionHolder;
    }

    @Override
    public WebSocketHandler decorate(WebSocketHandler handler) {
        return new WebSocketHandlerDecorator(handler) {
            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
                // The STOMP session id is the web socket session id.
                stompConnectionHolder.unregisterSession(session.getId());
                // The delegation must stay; without it, the wrapped handler never gets the close
                // event and never cleans up its own session state.
                super.afterConnectionClosed(session, closeStatus);
            }
        };
    }
}
