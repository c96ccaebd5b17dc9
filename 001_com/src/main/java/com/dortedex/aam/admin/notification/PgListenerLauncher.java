/*
 * Starts the PostgreSQL notification loop when the Spring context is refreshed, by calling
 * listenToPgNotifications. A repeated refresh event hits the listener's isRunning guard.
 */
package com.dortedex.aam.admin.notification;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PgListenerLauncher {
    private final PgListener pgListener;

    public PgListenerLauncher(PgListener pgListener) {
        this.pgListener = pgListener;
    }

    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("Starting PostgreSQL notification listener thread...");

        pgListener.listenToPgNotifications();
    }
}
