/*
 * Opens real WebSocket STOMP connections to the running server's /stomp/notifications endpoint to
 * check delivery and refusal. The delivery test creates a site with its prop and a music volume,
 * then subscribes to /topic/site and /topic/volumes. It waits until the server's user registry
 * lists both subscriptions, changes the prop with JDBC and reads the matching items from the
 * queues. The refusal test expects a bad token to fail at CONNECT. It also expects a SUBSCRIBE
 * without sign-in, or to an unknown topic, to be answered by an ERROR frame. Frames reach
 * BlockingQueues or a CompletableFuture through two small handlers, and every test gets its own
 * client.
 */
package com.dortedex.aam.admin.notification;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * STOMP notifications: a signed-in client that subscribed gets the change of
 * a database row; a bad token, a subscription without the permission and one to an unknown topic
 * are refused.
 */
class StompNotificationTest extends ApiTestBase {

    /**
     * The port of the running server, used to build the ws URL.
     */
    @LocalServerPort
    private int port;

    /**
     * Shows when the server has registered a subscription; no receipt is asked for, so the client
     * itself cannot tell.
     */
    @Autowired
    private SimpUserRegistry simpUserRegistry;

    private WebSocketStompClient stompClient;

    @BeforeEach
    void startClient() {
        // A fresh client per test keeps one test's connections out of the next; stopClient stops
        // it after each test.
        stompClient = new WebSocketStompClient(new StandardWebSocketClient());
    }

    @AfterEach
    void stopClient() {
        stompClient.stop();
    }

    @Test
    void subscriberGetsSiteAndVolumeUpdatesWhenTheSitePropChanges() throws Exception {
        // A random name keeps the site distinct and is later compared with the name in the pushed
        // site item.
        String name = "stomp-site-" + UUID.randomUUID();
        Integer siteId = jdbc.queryForObject("insert into aam_site (name) values (?) returning id", Integer.class, name);
        // The site's prop starts unmuted, and its music category gets a gain of -600, which the
        // volumes item must carry back.
        Integer propId = jdbc.queryForObject("insert into aam_prop (objecttype, objectid, mute) values (?, ?, 0) returning id",
                Integer.class, NetspkEAamPropType.SITE.getCode(), siteId);
        jdbc.update("insert into aam_prop_category (propid, categoryid, volume, mute) "
                + "select ?, id, -600, 0 from aam_category where type = ?", propId, NetspkEAamSourceCategory.MUSIC.getCode());
        StompSession session = connect(bearer(), new SessionHandler());
        try {
            BlockingQueue<String> site = subscribe(session, "/topic/site");
            BlockingQueue<String> volumes = subscribe(session, "/topic/volumes");
            // Both subscriptions must be registered before the update; otherwise the change could
            // be pushed before the server knows the subscriber, and the wait would time out.
            awaitSubscription("/topic/site");
            awaitSubscription("/topic/volumes");

            // Muting the site's prop is the change under test: /topic/site must report it as
            // updated with muted TRUE.
            jdbc.update("update aam_prop set mute = 1 where id = ?", propId);

            JsonNode siteItem = awaitItem(site, "id", siteId);
            assertThat(siteItem.path("action").asText()).isEqualTo("updated");
            assertThat(siteItem.path("topic").asText()).isEqualTo("/topic/site");
            assertThat(siteItem.path("data").path("name").asText()).isEqualTo(name);
            assertThat(siteItem.path("data").path("muted").asText()).isEqualTo("TRUE");

            // The music entry keeps its own -600 offset and its mute of 0, read as FALSE, although
            // the site itself is now muted.
            JsonNode volumesItem = awaitVolumesItem(volumes, siteId);
            JsonNode music = volumesItem.path("data").path("siteVolumes").path("volumes").path("MUSIC");
            assertThat(music.path("gainOffset").asInt()).isEqualTo(-600);
            assertThat(music.path("muted").asText()).isEqualTo("FALSE");
        } finally {
            // The session is closed first; rows are then deleted child first, from category
            // volumes through prop to site.
            session.disconnect();
            jdbc.update("delete from aam_prop_category where propid = ?", propId);
            jdbc.update("delete from aam_prop where id = ?", propId);
            jdbc.update("delete from aam_site where id = ?", siteId);
        }
    }

    @Test
    void connectOrSubscribeIsRefusedForABadTokenNoPermissionOrAnUnknownTopic() throws Exception {
        SessionHandler badToken = new SessionHandler();
        StompHeaders badHeaders = new StompHeaders();
        badHeaders.add("Authorization", "Bearer not-a-token");
        // The CONNECT frame carries a malformed bearer token; the connection future is not
        // awaited, because the refusal comes through the handler's error future.
        stompClient.connect(url(), new WebSocketHttpHeaders(), badHeaders, badToken);
        assertThat(badToken.error.get(10, TimeUnit.SECONDS)).contains("token");

        // Without an Authorization header the connection is accepted but subscribing to
        // /topic/site is forbidden; with a valid token a made-up topic is refused as not existing,
        // and each message names the topic.
        assertThat(refusedSubscription(null, "/topic/site")).contains("forbidden").contains("/topic/site");
        assertThat(refusedSubscription(bearer(), "/topic/nope")).contains("does not exist").contains("/topic/nope");
    }

    /**
     * The message of the ERROR frame that answers a SUBSCRIBE on a new connection. Spring's
     * ConcurrentWebSocketSessionDecorator drops that frame, and only closes the socket, when the
     * thread that sent CONNECTED still holds its send lock; such a try is made again.
     */
    private String refusedSubscription(String authorization, String topic) throws Exception {
        // At most three tries. A lost ERROR frame makes get throw ExecutionException, and a new
        // connection is tried; the third such failure is rethrown. A TimeoutException is not
        // caught and ends the test at once.
        for (int attempt = 1; ; attempt++) {
            SessionHandler handler = new SessionHandler();
            // The subscription's own queue is never read, since the refusal arrives as a
            // session-level ERROR frame.
            connect(authorization, handler).subscribe(topic, new QueueHandler(new LinkedBlockingQueue<>()));
            try {
                return handler.error.get(10, TimeUnit.SECONDS);
            } catch (ExecutionException connectionLost) {
                if (attempt == 3) {
                    throw connectionLost;
                }
            }
        }
    }

    private StompSession connect(String authorization, SessionHandler handler) throws Exception {
        StompHeaders connectHeaders = new StompHeaders();
        // The token travels as a STOMP CONNECT header, not as an HTTP handshake header; a null
        // authorization sends no header at all. The connection must answer within 10 seconds.
        if (authorization != null) {
            connectHeaders.add("Authorization", authorization);
        }
        return stompClient.connect(url(), new WebSocketHttpHeaders(), connectHeaders, handler).get(10, TimeUnit.SECONDS);
    }

    private String url() {
        return "ws://localhost:" + port + "/stomp/notifications";
    }

    private BlockingQueue<String> subscribe(StompSession session, String topic) {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        session.subscribe(topic, new QueueHandler(messages));
        return messages;
    }

    /**
     * The server registers a subscription after it has handled the SUBSCRIBE frame.
     */
    private void awaitSubscription(String topic) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms for up to 10 seconds. Any user's subscription to the topic counts, and
        // the final assertion fails the test if none appeared.
        while (simpUserRegistry.findSubscriptions(s -> topic.equals(s.getDestination())).isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertThat(simpUserRegistry.findSubscriptions(s -> topic.equals(s.getDestination()))).isNotEmpty();
    }

    /**
     * The first notification item whose data has the given value; other changes may come first.
     */
    private JsonNode awaitItem(BlockingQueue<String> messages, String field, int value) throws Exception {
        // Reads for up to 15 seconds in half-second polls; an empty poll just loops so the
        // deadline is checked. Every message must be an update call, and each item in its params
        // is matched on data.field compared as an int. For example, with field id and value 42, an
        // item whose data.id is 42 is returned. An item without the field reads as 0, so value
        // must not be 0.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String message = messages.poll(500, TimeUnit.MILLISECONDS);
            if (message == null) {
                continue;
            }
            JsonNode notification = json.readTree(message);
            assertThat(notification.path("method").asText()).isEqualTo("update");
            for (JsonNode item : notification.path("params")) {
                if (item.path("data").path(field).asInt() == value) {
                    return item;
                }
            }
        }
        throw new AssertionError("No notification with " + field + "=" + value);
    }

    /**
     * Same loop as awaitItem, but the site id sits under data.siteVolumes.siteId and the message's
     * method is not checked.
     */
    private JsonNode awaitVolumesItem(BlockingQueue<String> messages, int siteId) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String message = messages.poll(500, TimeUnit.MILLISECONDS);
            if (message == null) {
                continue;
            }
            for (JsonNode item : json.readTree(message).path("params")) {
                if (item.path("data").path("siteVolumes").path("siteId").asInt() == siteId) {
                    return item;
                }
            }
        }
        throw new AssertionError("No volumes notification of site " + siteId);
    }

    /**
     * Keeps the "message" header of an ERROR frame, or the loss of the connection without one.
     */
    private static class SessionHandler extends StompSessionHandlerAdapter {
        /**
         * Completed once, by the first ERROR frame or transport error; CompletableFuture ignores
         * any later completion.
         */
        private final CompletableFuture<String> error = new CompletableFuture<>();

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Raw bytes, so an ERROR frame of any content type is accepted; only its message
            // header is kept.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            error.complete(headers.getFirst("message"));
        }

        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            // Makes get throw ExecutionException, which refusedSubscription treats as a dropped
            // ERROR frame and retries.
            error.completeExceptionally(exception);
        }
    }

    /**
     * Collects every MESSAGE body of one subscription as UTF-8 text in the queue it was given.
     */
    private static class QueueHandler implements StompFrameHandler {
        private final BlockingQueue<String> messages;

        QueueHandler(BlockingQueue<String> messages) {
            this.messages = messages;
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Asking for bytes keeps message converters out, so the body reaches the queue as it
            // was sent.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            messages.add(new String((byte[]) payload, StandardCharsets.UTF_8));
        }
    }
}
