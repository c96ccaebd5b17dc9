/*
 * Asks the engine to rescan the used ports by writing a maintenance command, waits for that
 * command to finish, and reads back the port table. updateUsedPorts records each new command id in
 * pendingCommands. checkIpPortCommandAndWait then loops under the shared portsMonitor lock until
 * isRefreshDone has removed every finished id or the deadline passes. Callers are expected to call
 * updateUsedPorts, then the wait, then getUsedPorts.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.IpPortStatJson;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.notification.MaintenanceNotificationProducer;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.NetIpPortStatDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The wait is released by MaintenanceNotificationProducer, which deletes a finished command and
 * wakes portsMonitor; the state is also checked every half second in case a notification is
 * missed.
 */
@Service
@Slf4j
public class NetIpPortStatServiceImpl implements NetIpPortStatService {

    /**
     * This is the total wait budget. RECHECK_MILLIS caps each single wait, so the database state
     * is polled even when no wake-up comes.
     */
    private static final long WAIT_FOR_PORTS_MILLIS = 10_000;
    private static final long RECHECK_MILLIS = 500;

    private final AamMaintenanceDao aamMaintenanceDao;
    private final NetIpPortStatDao netIpPortStatDao;

    /**
     * Ids of the refresh commands this server wrote and has not yet seen finished.
     */
    private final Set<Integer> pendingCommands = ConcurrentHashMap.newKeySet();

    public NetIpPortStatServiceImpl(AamMaintenanceDao aamMaintenanceDao, NetIpPortStatDao netIpPortStatDao) {
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.netIpPortStatDao = netIpPortStatDao;
    }

    @Override
    public void updateUsedPorts() {
        AamMaintenance command = new AamMaintenance();
        command.setCommand(NetspkEAamCommand.UPDATE_USED_PORTS.getCode());
        command.setState(NetspkEAamCommandState.RUN.getCode());
        command.setRemove(false);
        aamMaintenanceDao.create(command);
        // The id is read after create, so this relies on create setting it on this same object.
        pendingCommands.add(command.getId());
    }

    @Override
    public void checkIpPortCommandAndWait() throws InterruptedException {
        // The deadline is fixed once, so wake-ups do not extend it. Waking at 9.8 s leaves 200 ms,
        // and the next wait is min(200, 500) = 200.
        long deadline = System.currentTimeMillis() + WAIT_FOR_PORTS_MILLIS;
        synchronized (MaintenanceNotificationProducer.portsMonitor) {
            // The loop condition decides, not the wake-up. A notify may be spurious or concern
            // other commands, so the state is read again each time.
            while (!isRefreshDone()) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // the engine did not answer in time: the last known ports are read
                    log.warn("Used ports were not refreshed within {} ms, commands {}", WAIT_FOR_PORTS_MILLIS, pendingCommands);
                    return;
                }
                // wait releases the monitor, which lets the producer enter the lock and notify.
                MaintenanceNotificationProducer.portsMonitor.wait(Math.min(remaining, RECHECK_MILLIS));
            }
        }
    }

    /**
     * A command is done when it is deleted or back in IDLE; done ones are forgotten.
     */
    private boolean isRefreshDone() {
        // Each pending id costs one database read per check, and a missing row counts as done. The
        // set is shared by all callers, so one wait also covers commands that other requests
        // started.
        pendingCommands.removeIf(id -> {
            AamMaintenance command = aamMaintenanceDao.getById(id);
            return command == null || command.getState() == NetspkEAamCommandState.IDLE.getCode();
        });
        return pendingCommands.isEmpty();
    }

    @Override
    public List<IpPortStatJson> getUsedPorts() {
        return netIpPortStatDao.getIpPortStats().stream()
                .map(p -> new IpPortStatJson(p.getId(), p.getNodeid(), p.getAddrid(), p.getProtocol(), p.getPort(),
                        p.getRange(), p.getOwn(), p.getUpdate()))
                .toList();
    }
}
