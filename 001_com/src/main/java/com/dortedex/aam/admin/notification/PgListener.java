/*
 * Opens one database connection at startup, runs LISTEN on the "subscribe" channel, and then runs
 * an endless polling loop, marked @Async, that pulls PostgreSQL notifications from that
 * connection. Each "subscribe" payload is parsed as JSON into a SubscribeEvent and sent two ways:
 * library item UPDATE events become BasicNotificationEvent entries on the static notifiQueue, and
 * the event goes to every producer whose tables include the event's table. init, run by
 * @PostConstruct, must run before listenToPgNotifications, because the loop uses the conn and
 * pgConn that init sets. Both steps are skipped when the allowed property is "false" or in a pure
 * unit test environment.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.BasicNotificationEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.util.SpringEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * PG listener for client devices connected to websocket over STOMP
 */
@Slf4j
@Component
@Scope("singleton")
@Profile("!testAll")
public class PgListener {

	/**
	 * Lower-case table names whose events also go to notifiQueue; the event's table name is
	 * lower-cased before this lookup.
	 */
	private static final List<String> libraryItemTables
			= List.of("aam_library_item");

	/**
	 * Passed to a producer's startWaitingForMoreMessages, in milliseconds, after that producer
	 * accepts an event.
	 */
	private static final int MIN_MS_BETWEEN_NOTIF = 1000;
	/**
	 * Pause in milliseconds before each poll.
	 */
	private static final int SLEEP_TIME = 50; // miliseconds
	
    private final DataSource dataSource;
    /**
     * Kept open for the loop's whole life, because a LISTEN registration belongs to the session
     * that issued it. It is closed only when the loop fails.
     */
    private Connection conn;
    private PGConnection pgConn;
    /**
     * Set true when a caller claims the loop and set false again only after the loop fails.
     */
    private final AtomicBoolean isRunning;
    private final Environment environment;
    private final List<BaseProducer<?>> producers;

    /**
     * Only the value "false", in any letter case, disables the listener.
     */
    @Value("${websocket.PgListener.allowed}")
    private String allowedPgListener;

    /**
     * Library item update notification Queue.
     */
    public static final BlockingQueue<BasicNotificationEvent> notifiQueue = new LinkedBlockingDeque<>();

    public PgListener(DataSource dataSource, Environment environment
    		,List<BaseProducer<?>> producers) {
        this.dataSource = dataSource;
        this.producers = producers;

        isRunning = new AtomicBoolean(false);
        this.environment = environment;
    }

	@PostConstruct
	public void init() throws SQLException {

		// Returning here leaves conn and pgConn null, so the loop must be disabled by the same
		// property.
		if ("false".equalsIgnoreCase(allowedPgListener)) {
			log.info("Notification listener init skipped. Disabled by property \"websocket.PgListener.allowed\"");
			return;
		}

		if (SpringEnv.isPureUnitTest(this.environment)) {
			return;
		}

        conn = dataSource.getConnection();
        // Gives access to the PostgreSQL driver's getNotifications; JDBC unwrap throws
        // SQLException if the pooled connection does not wrap PGConnection.
        pgConn = conn.unwrap(PGConnection.class);
    
        try (Statement stmt = conn.createStatement()) {
            // Registers this session on the "subscribe" channel; the loop filters notifications on
            // the same name.
            stmt.execute("LISTEN subscribe");
        }
    }

    @Async
    public void listenToPgNotifications() {
    	if (SpringEnv.isPureUnitTest(this.environment)) {
			return;
		}
    	// getAndSet checks and claims the flag in one atomic step, so only one caller enters the
    	// loop. The flag is set before the property check, so a disabled listener also keeps it
    	// true.
    	if (isRunning.getAndSet(true))
    		return; // this should not happen
    	if ("false".equalsIgnoreCase(allowedPgListener)) {
    		log.info("Notification listening thread has NOT been started. Disabled by property \"websocket.PgListener.allowed\"");
    		return;
    	}
    	log.info("Notification listening thread has been started");
        try {
            while (true) {
                Thread.sleep(SLEEP_TIME);

                // Waits up to 90000 ms for notifications; a null result is treated as nothing
                // received in that time.
                PGNotification notifications[] = pgConn.getNotifications(90000); // 90 secs

        		LocalDateTime now = LocalDateTime.now();
        		
                if(notifications != null) {
	                for (PGNotification notification : notifications) {
	                    String jsonString = notification.getParameter();
	                    log.debug("Notification listening thread: {} notification received: {}"
	                    		, notification.getName(), jsonString);
	                    
	                    // just log everything but process selected table changes
	                    if(notification.getName() != null 
	                    		&& notification.getName().equals("subscribe")) {
	    	                // Only the "subscribe" channel is processed; notifications on other
	    	                // channels are only logged.
	    	                processSubscribe(jsonString);
	    				}
	                }
                }else {
                	// After an idle wait, the connection is probed with a 10-second isValid
                	// timeout. An invalid connection is only logged, and the loop goes on polling
                	// either way.
                	log.info("Notification listening thread received no events for 90 seconds, checking connection...");
                	// handle cases when connection is corrupted
					if (conn.isValid(10)) // 10 seconds timeout
						;
					else
						log.warn("Notification listening thread DB connection timeout");
                }
            }//while
        
        } catch (SQLException | InterruptedException e) {
        	// Any SQLException, such as one from polling a broken connection, or an interrupt ends
        	// the loop. The connection is closed and the flag cleared; nothing here reopens the
        	// connection.
        	log.warn("Notification listening thread DB connection failed; the thread is shutting down...");
        	
            try {
				conn.close();
			} catch (SQLException e1) {
				// ignored, connection is broken
			}
            isRunning.set(false);
            return;
        }
    }

    /**
     * Publish subscribe notificaitons
     *
     * @param jsonString
     */
    protected void processSubscribe(String jsonString) {
        try {
            log.info("Subscribe channel notification: " + jsonString);
            ObjectMapper mapper = new ObjectMapper();
            // Malformed JSON goes to the JsonProcessingException branch, which logs the payload.
            // Any other failure, including one thrown by a producer, is logged with its stack
            // trace. Neither stops the polling loop.
            SubscribeEvent dbEvent = mapper.readValue(jsonString, SubscribeEvent.class);

            processEventsInternal(dbEvent);

        } catch (JsonProcessingException e) {
            log.error("Notification parsing failed: {}", jsonString);
        } catch (Exception e) {
            log.error("Notification processing failed", e);
        }
    }

	/**
	 * An event with a null table reaches no one. Library items are queued first, and then
	 * producers run in a parallel stream, so their process calls may run at the same time. A
	 * producer processes the event only if it lists the table and has an active subscription, and
	 * it starts waiting only when process returns true.
	 */
	protected void processEventsInternal(SubscribeEvent dbEvent) {
		if(dbEvent.getT() != null && libraryItemTables.contains(dbEvent.getT().toLowerCase()))
			 processLibraryItem(dbEvent);
		
		producers.parallelStream().forEach(p -> {
			if(dbEvent.getT() != null && p.getTables().contains(dbEvent.getT().toLowerCase())) {
				if (p.hasActiveSubscription() && p.process(dbEvent))
					p.startWaitingForMoreMessages(MIN_MS_BETWEEN_NOTIF);
			}
		
		});
	}

    private void processLibraryItem(SubscribeEvent dbEvent) {
        BasicNotificationEvent notificationEvent = transformEvent(dbEvent);

        // only notify of updated update at this time
        if ("UPDATE".equals(notificationEvent.getOperation())) {
            // Only UPDATE is queued; INSERT, DELETE and unknown codes are dropped.
            notifiQueue.add(notificationEvent);
        }
    }

    /**
     * Transform db event to BasicNotificationEvent without DB read
     */
    protected BasicNotificationEvent transformEvent(SubscribeEvent dbEvent) {
        // Built only from the event's key, table and operation code.
        BasicNotificationEvent result = new BasicNotificationEvent();
        result.setId(dbEvent.getK());
        result.setType(dbEvent.getT());
        result.setOperation(transformOperation(dbEvent.getE()));

        return result;
    }

    /**
     * Subtracts flag values from the largest down and maps what is left to an operation. For
     * example, 1282 is above 1024 and becomes 258, which is above 256 and becomes 2, giving
     * UPDATE. The comparisons are strict, so exactly 256 stays 256 and gives null. A null code
     * throws NullPointerException on unboxing, which processSubscribe logs.
     */
    private String transformOperation(Integer e) {
        // strip the higher flag values to get the base operation code
        if (e > 8192) {
            e -= 8192;
        }
        if (e > 6144) {
            e -= 6144;
        }
        if (e > 4096) {
            e -= 4096;
        }
        if (e > 2048) {
            e -= 2048;
        }
        if (e > 1024) {
            e -= 1024;
        }
        if (e > 512) {
            e -= 512;
        }
        if (e > 256) {
            e -= 256;
        }

        if (e == 1) {
            return "INSERT";
        } else if (e == 2) {
            return "UPDATE";
        } else if (e == 4) {
            return "DELETE";
        } else {
            return null;
        }
    }

}
