/*
 * Stands in for PgListener under the bean name "PgListener", only when the testAll profile is
 * active. It runs the base handling for each event. Events from the net_addr_range table are then
 * also converted and kept in an in-memory list. Tests read that list or swap it through the getter
 * and setter.
 */
package com.dortedex.aam.admin.notification;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.BasicNotificationEvent;
import com.dortedex.aam.admin.service.NetIpPortStatService;
import com.dortedex.aam.admin.service.SipMicService;
import com.dortedex.aam.admin.service.TestToneService;
import com.dortedex.aam.admin.service.ZoneService;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Slf4j
@Component("PgListener")
@Scope(SCOPE_SINGLETON)
@Profile("testAll")
public class TestPgListener extends PgListener {

    /**
     * Entries are lowercase because the event's table name is lowercased before the lookup, so
     * "NET_ADDR_RANGE" also matches.
     */
    private static final List<String> netAddrTables = List.of("net_addr_range");
    /**
     * Grows with every matching event and is never cleared here; a test resets it through the
     * setter or by clearing the returned list.
     */
    private List<BasicNotificationEvent> storedTestEvents = new ArrayList<>();

    public TestPgListener(
            DataSource dataSource,
            DeviceNotificationProducer deviceNotificationProducer,
            SchedulerNotificationProducer schedulerNotificationProducer,
            VolumesNotificationProducer volumesNotificationProducer,
            DeviceDetailNotificationProducer deviceDetailNotificationProducer,
            MaintenanceNotificationProducer maintenanceNotificationProducer,
            SipMicNotificationProducer sipMicNotificationProducer,
            SipServerNotificationProducer sipServerNotificationProducer,
            ContentZoneNotificationProducer contentZoneNotificationProducer,
            PhysicalZoneNotificationProducer physicalZoneNotificationProducer,
            MediaNetSourceNotificationProducer mediaNetSourceNotificationProducer,
            AccessoryNotificationProducer accessoryNotificationProducer,
            VolumeControlNotificationProducer volumeControlNotificationProducer,
            AgendaNotificationProducer agendaNotificationProducer,
            TestToneService testToneService,
            SipMicService sipMicService,
            NetIpPortStatService netIpPortStatService,
            ZoneService zoneService,
            Environment environment) {
        // Passes each dependency unchanged to the base class, in the same order.
        super(
                dataSource,
                deviceNotificationProducer,
                schedulerNotificationProducer,
                volumesNotificationProducer,
                deviceDetailNotificationProducer,
                maintenanceNotificationProducer,
                sipMicNotificationProducer,
                sipServerNotificationProducer,
                contentZoneNotificationProducer,
                physicalZoneNotificationProducer,
                mediaNetSourceNotificationProducer,
                accessoryNotificationProducer,
                volumeControlNotificationProducer,
                agendaNotificationProducer,
                testToneService,
                sipMicService,
                netIpPortStatService,
                zoneService,
                environment);
    }

    @Override
    protected void processEventsInternal(SubscribeEvent dbEvent) {
        // Base handling runs first for every event; the storing below only adds to it and does not
        // replace it.
        super.processEventsInternal(dbEvent);

        // The null check keeps toLowerCase from failing on events without a table name; such
        // events get only the base handling.
        if (dbEvent.getT() != null && netAddrTables.contains(dbEvent.getT().toLowerCase())) {
            processNetAddr(dbEvent);
        }
    }

    private void processNetAddr(SubscribeEvent dbEvent) {
        // Uses the inherited conversion, and the result is kept for tests.
        final BasicNotificationEvent notificationEvent = transformEvent(dbEvent);
        storedTestEvents.add(notificationEvent);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions.
     */
    public List<BasicNotificationEvent> getStoredTestEvents() {
        return storedTestEvents;
    }

    /**
     * Later matching events are added to the given list, so it must accept add; a List.of list
     * would throw.
     */
    public void setStoredTestEvents(List<BasicNotificationEvent> storedTestEvents) {
        this.storedTestEvents = storedTestEvents;
    }
}
