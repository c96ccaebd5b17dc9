/*
 * Drives SipClientService directly against the database. Each test makes its own SIP server
 * through the web API from SipTestBase, then creates, reads, changes and deletes clients on it and
 * checks the rows the service writes with plain SQL. Failures are read as HTTP codes through
 * statusOf, because the service signals them with AxisErrorException. Every name and login carries
 * unique(), so tests can share the database without clashing.
 */
package com.dortedex.aam.admin.sip;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.service.telephony.SipClientService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openapitools.jackson.nullable.JsonNullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;

/**
 * SIP clients of a SIP server, a public call of SipClientService.
 */
class SipClientServiceTest extends SipTestBase {

    @Autowired
    private SipClientService sipClientService;

    @Test
    void clientCanBeCreatedListedChangedAndDeleted() throws Exception {
        String name = "sip-" + unique();
        // createSipServer sets the domain to name + ".invalid". For a name of sip-abc, the realm
        // in the digest checked below is registrar@sip-abc.invalid, and the hash is MD5 of
        // login:registrar@sip-abc.invalid:secret.
        int server = createSipServer(name);
        String userId = "u" + unique();
        String login = "l" + unique();
        // The client is created with both a login and a password, which the refusal test shows a
        // login needs. The returned id is the key for every later call and for the registrar row.
        int id = sipClientService.createClient(server, client("desk", userId, login, "secret", false));

        List<SipServerClientJson> clients = sipClientService.listClients(server);
        assertThat(clients).hasSize(1);
        assertThat(clients.get(0).getName().get()).isEqualTo("desk");
        assertThat(clients.get(0).getLogin().get()).isEqualTo(login);
        assertThat(clients.get(0).getDisabled().get()).isFalse();
        // the SIP registrar checks the digest of login, the server's realm and password
        assertThat(jdbc.queryForObject("select h.hash from sec_users_digest_hash h join sec_users u on u.id = h.userid "
                + "where u.login = ?", String.class, login))
                .isEqualTo(DigestUtils.md5DigestAsHex((login + ":registrar@" + name + ".invalid:secret").getBytes(StandardCharsets.UTF_8)));
        // listUserIds takes no server, so the assertions only require the new ids to be present.
        // userIds holds the client's user id and authIds holds its login.
        Map<String, List<String>> ids = sipClientService.listUserIds();
        assertThat(ids.get("userIds")).contains(userId);
        assertThat(ids.get("authIds")).contains(login);

        // the registration the engine records shows in the client
        jdbc.update("insert into sip_stack_registrar (userid, balancerid, validto, ua_name, ua_mac, uri_ipaddr, uri_transport) "
                + "values (?, 1, now() + interval '1 hour', 'Phone', '00408C000001', '192.0.2.20', 1)", id);
        // getRegisteredInfo joins the registrar row's address, user agent name and MAC in the form
        // "ip, name, MAC(mac)".
        assertThat(sipClientService.getClient(server, id).getRegisteredInfo()).isEqualTo("192.0.2.20, Phone, MAC(00408C000001)");

        // With login and password left out and the same user id, the credentials are kept and the
        // client stays the same, so updateClient returns the id it was given.
        assertThat(sipClientService.updateClient(server, id, client("desk 2", userId, null, null, true))).isEqualTo(id);
        SipServerClientJson changed = sipClientService.getClient(server, id);
        assertThat(changed.getName().get()).isEqualTo("desk 2");
        assertThat(changed.getDisabled().get()).isTrue();

        // a new user ID with credentials makes a new client
        String newUserId = "u" + unique();
        int newId = sipClientService.updateClient(server, id, client("desk 3", newUserId, login, "secret2", false));
        assertThat(newId).isNotEqualTo(id);
        assertThat(sipClientService.getClient(server, newId).getUserId().get()).isEqualTo(newUserId);
        // After the switch the old client no longer exists, so reading it gives 404 rather than
        // 409.
        assertThat(statusOf(() -> sipClientService.getClient(server, id))).isEqualTo(404);

        sipClientService.deleteClient(server, newId);
        assertThat(sipClientService.listClients(server)).isEmpty();
        // Deleting the client also removes its sec_users login and the cct_stations rows owned by
        // either id the client has had.
        assertThat(jdbc.queryForObject("select count(*) from sec_users where login = ?", Integer.class, login)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from cct_stations where owner_terminalid in (?, ?)", Integer.class, id, newId))
                .isZero();
        // The registrar row for the first id was inserted by the test, and the test removes it
        // here.
        jdbc.update("delete from sip_stack_registrar where userid = ?", id);
    }

    @Test
    void wrongClientsAreRefused() throws Exception {
        int server = createSipServer("sip-" + unique());
        int otherServer = createSipServer("sip-" + unique());
        String login = "l" + unique();
        int id = sipClientService.createClient(server, client("desk", "u" + unique(), login, "secret", false));

        // A login without a password is refused with 409. So is a new client that reuses an
        // existing login with a different password.
        assertThat(statusOf(() -> sipClientService.createClient(server, client("x", "u" + unique(), "l" + unique(), null, false))))
                .isEqualTo(409);
        assertThat(statusOf(() -> sipClientService.createClient(server, client("x", "u" + unique(), login, "other", false))))
                .isEqualTo(409);
        // No name and no login gives 400. The list still holding one client shows that none of the
        // refused creations wrote a row.
        assertThat(statusOf(() -> sipClientService.createClient(server, client(null, "u" + unique(), null, null, false))))
                .isEqualTo(400);
        assertThat(sipClientService.listClients(server)).hasSize(1);

        // A client read or deleted through a server it does not belong to gives 409, while an id
        // that exists nowhere gives 404.
        assertThat(statusOf(() -> sipClientService.getClient(otherServer, id))).isEqualTo(409);
        assertThat(statusOf(() -> sipClientService.deleteClient(otherServer, id))).isEqualTo(409);
        assertThat(statusOf(() -> sipClientService.deleteClient(server, 999999999))).isEqualTo(404);
        sipClientService.deleteClient(server, id);
    }

    /**
     * Builds the request body. A null name, login or password is left undefined in JsonNullable,
     * so the service sees it as absent; userId and disabled are always set.
     */
    private static SipServerClientJson client(String name, String userId, String login, String password, boolean disabled) {
        SipServerClientJson client = new SipServerClientJson();
        if (name != null) {
            client.setName(JsonNullable.of(name));
        }
        client.setUserId(JsonNullable.of(userId));
        if (login != null) {
            client.setLogin(JsonNullable.of(login));
        }
        if (password != null) {
            client.setPassword(JsonNullable.of(password));
        }
        client.setDisabled(JsonNullable.of(disabled));
        return client;
    }
}
