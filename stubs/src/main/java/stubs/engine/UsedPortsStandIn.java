// Stand-in for the outside audio engine: answers the used-port refresh (aam_maintenance command 12).
package stubs.engine;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * For each open refresh command it rewrites net_ip_port_stat of the active node from this
 * machine's listening TCP and bound UDP sockets (/proc/net/tcp, tcp6, udp, udp6), then sets the
 * command IDLE with result GENERAL/OK. A port is "own" when a process running the same executable
 * as this server (its JVM) holds the socket, so every server on this machine reports the same.
 * Sockets on 0.0.0.0 or :: point at the net_interface_addr row 0.0.0.0, other IPv4 addresses at
 * the row of that address, if any.
 */
@Component
@ConditionalOnProperty(name = "engine.standin.enabled", havingValue = "true")
@Slf4j
public class UsedPortsStandIn {

    private static final int TCP = 6;
    private static final int UDP = 17;
    private static final String TCP_LISTEN = "0A";
    private static final String UDP_UNCONNECTED = "07";
    private static final String ANY_ADDRESS = "0.0.0.0";

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;

    public UsedPortsStandIn(NamedParameterJdbcTemplate jdbc, TransactionTemplate transactionTemplate) {
        this.jdbc = jdbc;
        this.transactionTemplate = transactionTemplate;
    }

    @Scheduled(fixedDelay = 500)
    public void answerCommands() {
        MapSqlParameterSource params = new MapSqlParameterSource("command", NetspkEAamCommand.UPDATE_USED_PORTS.getCode())
                .addValue("idle", NetspkEAamCommandState.IDLE.getCode());
        List<Integer> commands = jdbc.queryForList(
                "select id from aam_maintenance where command = :command and state <> :idle order by id", params, Integer.class);
        if (commands.isEmpty()) {
            return;
        }
        Map<List<Object>, Boolean> ports = scanPorts();
        Map<String, Integer> addrIds = new LinkedHashMap<>();
        jdbc.query("select id, ipaddr from net_interface_addr order by id", rs -> {
            addrIds.putIfAbsent(rs.getString("ipaddr"), rs.getInt("id"));
        });
        Integer update = commands.get(commands.size() - 1);
        transactionTemplate.executeWithoutResult(status -> {
            Integer nodeId = jdbc.queryForObject("select min(id) from db_itf_active_instances", Map.of(), Integer.class);
            jdbc.update("delete from net_ip_port_stat where nodeid is not distinct from :nodeId",
                    new MapSqlParameterSource("nodeId", nodeId));
            ports.forEach((key, own) -> jdbc.update("insert into net_ip_port_stat (nodeid, addrid, protocol, port, \"range\", own, \"update\")"
                            + " values (:nodeId, :addrId, :protocol, :port, 1, :own, :update)",
                    new MapSqlParameterSource("nodeId", nodeId).addValue("addrId", addrIds.get((String) key.get(2)))
                            .addValue("protocol", key.get(0)).addValue("port", key.get(1)).addValue("own", own)
                            .addValue("update", update)));
            jdbc.update("update aam_maintenance set state = :idle, result_type = 0, result_id = 0 where id in (:ids)",
                    new MapSqlParameterSource("idle", NetspkEAamCommandState.IDLE.getCode()).addValue("ids", commands));
        });
    }

    /**
     * (protocol, port, address) of each socket, mapped to whether this process owns it.
     */
    private Map<List<Object>, Boolean> scanPorts() {
        Set<String> ownInodes = ownSocketInodes();
        Map<List<Object>, Boolean> ports = new LinkedHashMap<>();
        for (String file : List.of("tcp", "tcp6", "udp", "udp6")) {
            int protocol = file.startsWith("tcp") ? TCP : UDP;
            String state = protocol == TCP ? TCP_LISTEN : UDP_UNCONNECTED;
            List<String> lines;
            try {
                lines = Files.readAllLines(Path.of("/proc/net", file));
            } catch (IOException e) {
                log.warn("Unable to read /proc/net/{}: {}", file, e.toString());
                continue;
            }
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 10 || !f[3].equals(state)) {
                    continue;
                }
                String[] local = f[1].split(":");
                int port = Integer.parseInt(local[1], 16);
                List<Object> key = List.of(protocol, port, address(local[0]));
                ports.merge(key, ownInodes.contains(f[9]), Boolean::logicalOr);
            }
        }
        return ports;
    }

    /**
     * The dotted IPv4 address, 0.0.0.0 for any wildcard, "" for other IPv6 addresses.
     */
    private static String address(String hex) {
        if (hex.chars().allMatch(c -> c == '0')) {
            return ANY_ADDRESS;
        }
        if (hex.length() != 8) {
            return "";
        }
        // /proc/net holds the address as a little-endian 32-bit word
        long value = Long.parseLong(hex, 16);
        return (value & 0xff) + "." + (value >> 8 & 0xff) + "." + (value >> 16 & 0xff) + "." + (value >> 24 & 0xff);
    }

    private static Set<String> ownSocketInodes() {
        Set<String> inodes = new HashSet<>();
        Path self;
        try {
            self = Files.readSymbolicLink(Path.of("/proc/self/exe"));
        } catch (IOException e) {
            log.warn("Unable to read /proc/self/exe: {}", e.toString());
            return inodes;
        }
        try (DirectoryStream<Path> processes = Files.newDirectoryStream(Path.of("/proc"), "[0-9]*")) {
            for (Path process : processes) {
                try {
                    if (self.equals(Files.readSymbolicLink(process.resolve("exe")))) {
                        addSocketInodes(process.resolve("fd"), inodes);
                    }
                } catch (IOException e) {
                    // the process ended meanwhile or is not readable
                }
            }
        } catch (IOException e) {
            log.warn("Unable to list /proc: {}", e.toString());
        }
        return inodes;
    }

    private static void addSocketInodes(Path fdDirectory, Set<String> inodes) throws IOException {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(fdDirectory)) {
            for (Path fd : fds) {
                try {
                    String target = Files.readSymbolicLink(fd).toString();
                    if (target.startsWith("socket:[")) {
                        inodes.add(target.substring(8, target.length() - 1));
                    }
                } catch (IOException e) {
                    // the descriptor was closed meanwhile
                }
            }
        }
    }
}
