/*
 * Opens a real STOMP-over-WebSocket connection to the running server on its random port and
 * subscribes to one topic. It signs in either with the bearer token or with an HTTP digest answer
 * built from a nonce fetched through MockMvc. Each incoming frame is read as raw bytes, parsed to
 * JSON and pushed onto a queue, which the test then drains with awaitItem. Subscribing returns
 * only once the server's SimpUserRegistry shows a subscription to the topic, so events published
 * after that reach the queue. A fresh client is built before each test, and the session and client
 * are stopped after it.
 */
package com.dortedex.aam.admin.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.util.DigestUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * A STOMP client that signs in as a web client (bearer token on /stomp/notifications) or as an
 * operational API client (digest on /api/v1.1/notifications), subscribes to a topic and waits for
 * the notification item of one object.
 */
abstract class TopicTestBase extends ApiTestBase {

    private static final String OPERATIONAL_ENDPOINT = "/api/v1.1/notifications";
    /**
     * Captures the quoted nonce value of a WWW-Authenticate challenge: nonce="abc" gives abc as
     * group 1.
     */
    private static final Pattern NONCE = Pattern.compile("nonce=\"([^\"]+)\"");

    @LocalServerPort
    private int port;

    /**
     * Server-side registry of connected STOMP users; it is polled to know when the SUBSCRIBE frame
     * has been processed.
     */
    @Autowired
    private SimpUserRegistry simpUserRegistry;

    private WebSocketStompClient stompClient;

    /**
     * Holds the last session opened by the private subscribe; stopClient disconnects it if it is
     * still connected.
     */
    protected StompSession session;

    @BeforeEach
    void startClient() {
        // A new client per test, so stopClient can stop it without touching another test's client.
        stompClient = new WebSocketStompClient(new StandardWebSocketClient());
    }

    @AfterEach
    void stopClient() {
        // Skips tests that never connected or whose connection has already dropped; the client is
        // stopped in either case.
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
        stompClient.stop();
    }

    /**
     * Subscribes as the admin with the bearer token and waits until the server holds the subscription.
     */
    protected BlockingQueue<JsonNode> subscribe(String topic) throws Exception {
        // The bearer token goes only into the CONNECT frame; the handshake headers stay empty.
        return subscribe("/stomp/notifications", new WebSocketHttpHeaders(), bearer(), topic);
    }

    /**
     * Subscribes as the site API user with digest; the handshake and the CONNECT frame carry it.
     */
    protected BlockingQueue<JsonNode> subscribeWithDigest(String topic) throws Exception {
        // The operational endpoint answers with a digest challenge only while the site API is on.
        enableSiteApi();
        // An unauthenticated GET is expected to be refused with a WWW-Authenticate header; its
        // nonce is reused for the WebSocket handshake on the same path.
        String header = mvc.perform(get(OPERATIONAL_ENDPOINT)).andReturn().getResponse()
                .getHeader(HttpHeaders.WWW_AUTHENTICATE);
        Matcher matcher = NONCE.matcher(header);
        // as(header) puts the whole challenge into the failure message when no nonce is found.
        assertThat(matcher.find()).as(header).isTrue();
        String nonce = matcher.group(1);
        // Digest without qop: HA1 hashes user, realm and password, HA2 hashes method and URI, and
        // the response hashes HA1, nonce and HA2 joined by colons. The method and URI are those of
        // a GET on the operational endpoint, which is also the WebSocket path.
        String ha1 = md5(API_USER + ":NnLibRealm:" + API_PASSWORD);
        String response = md5(ha1 + ":" + nonce + ":" + md5("GET:" + OPERATIONAL_ENDPOINT));
        String digest = "Digest username=\"" + API_USER + "\", realm=\"NnLibRealm\", nonce=\"" + nonce
                + "\", uri=\"" + OPERATIONAL_ENDPOINT + "\", response=\"" + response + "\"";
        // The same digest goes both into the HTTP upgrade request and into the STOMP CONNECT
        // frame.
        WebSocketHttpHeaders handshake = new WebSocketHttpHeaders();
        handshake.add(HttpHeaders.AUTHORIZATION, digest);
        return subscribe(OPERATIONAL_ENDPOINT, handshake, digest, topic);
    }

    private BlockingQueue<JsonNode> subscribe(String endpoint, WebSocketHttpHeaders handshake, String authorization,
            String topic) throws Exception {
        StompHeaders connect = new StompHeaders();
        connect.add(HttpHeaders.AUTHORIZATION, authorization);
        // connect returns a future; waiting at most 10 s makes a refused handshake fail the test
        // instead of hanging it. The empty adapter ignores session events and errors.
        session = stompClient.connect("ws://localhost:" + port + endpoint, handshake, connect,
                new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
        BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        session.subscribe(topic, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Asking for byte[] keeps the STOMP converter from decoding the body; it is
                // decoded here as UTF-8 and then parsed.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                try {
                    // Frames arrive on a client thread, so the unbounded LinkedBlockingQueue hands
                    // them to the test thread. A parse failure is rethrown as
                    // IllegalStateException on that client thread.
                    messages.add(json.readTree(new String((byte[]) payload, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Polls every 50 ms for up to 10 s. Any user's subscription whose destination equals the
        // topic counts, not only this session's.
        long end = System.currentTimeMillis() + 10_000;
        while (simpUserRegistry.findSubscriptions(s -> topic.equals(s.getDestination())).isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Repeats the lookup, so a timeout fails here rather than later in awaitItem.
        assertThat(simpUserRegistry.findSubscriptions(s -> topic.equals(s.getDestination()))).isNotEmpty();
        return messages;
    }

    /**
     * The first "update" item, within 10 s, whose data has the field with that value; other
     * changes may come first.
     */
    protected JsonNode awaitItem(BlockingQueue<JsonNode> messages, String field, Object value) throws Exception {
        // Drains the queue for up to 10 s, waiting 200 ms per poll so the deadline is rechecked.
        // Every message must have method update. Its params array is scanned for an item whose
        // data field, read as text, equals String.valueOf(value). For example, value 42 matches
        // both {"id":"42"} and {"id":42}. Messages without a match are discarded.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            JsonNode message = messages.poll(200, TimeUnit.MILLISECONDS);
            if (message == null) {
                continue;
            }
            assertThat(message.path("method").asText()).isEqualTo("update");
            for (JsonNode item : message.path("params")) {
                if (item.path("data").path(field).asText().equals(String.valueOf(value))) {
                    return item;
                }
            }
        }
        throw new AssertionError("No notification with " + field + "=" + value);
    }

    protected static String unique() {
        // Removing the dashes leaves 32 hex digits of a random UUID; only the first 12 are kept.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static String md5(String value) {
        // Lowercase hex MD5 of the UTF-8 bytes, as the digest response expects.
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
