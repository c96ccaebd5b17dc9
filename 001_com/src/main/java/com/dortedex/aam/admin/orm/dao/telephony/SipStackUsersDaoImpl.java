/*
 * Reads and writes sip_stack_users through two relations aliased ssu. A plain one serves the id,
 * field and save operations. The other also maps a station, a security user and a registrar from
 * the left joins spelled out in STATIONS_SQL. The joined queries bind ownerType so that only
 * security users owned by a SIP stack user are joined, and they append their where clause after
 * the joins.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOne;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SipStackUsersDaoImpl implements SipStackUsersDao {

    /**
     * The aliases match the joins declared on relationStations.
     */
    private static final String STATIONS_SQL = "left join cct_stations cs on cs.owner_terminalid = ssu.id "
            + "left join sec_users su on (su.owner_id = ssu.id and su.owner_type = :ownerType) "
            + "left join sip_stack_registrar ssr on ssr.userid = ssu.id ";

    @Autowired
    private DSConf dsConf;

    /**
     * Serves every write; null fields are omitted from inserts.
     */
    private final Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class)
            .withNonInsertableNulls().withAlias("ssu");

    /**
     * Has no withNonInsertableNulls because this relation is used only for selects.
     */
    private final Relation<SipStackUsers> relationStations = new Relation<>(SipStackUsers.class)
            .withAlias("ssu")
            .withJoins(
                    new ToOne<>(CctStations.class).withAlias("cs"),
                    new ToOne<>(SecUsers.class).withAlias("su"),
                    new ToOne<>(SipStackRegistrar.class).withAlias("ssr"));

    @Override
    public SipStackUsers load(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public List<SipStackUsers> loadWithStations(int serverId) {
        // Left joins keep users that have no station, security user or registrar. STATIONS_SQL
        // ends with a space, so appending the where clause gives valid SQL.
        return relationStations.selectMany(dsConf, STATIONS_SQL + "where ssu.port = :port order by ssu.id",
                Map.of("ownerType", SecEUserOwnerType.SIP_STACK_USER.getCode(), "port", serverId));
    }

    @Override
    public SipStackUsers loadWithStationsById(int id) {
        // A missing user raises an HTTP 404 error that carries the id, unlike load, which throws
        // NoRecordException.
        return relationStations.selectOneOpt(dsConf, STATIONS_SQL + "where ssu.id = :id",
                        Map.of("ownerType", SecEUserOwnerType.SIP_STACK_USER.getCode(), "id", id))
                .orElseThrow(() -> new AxisErrorException(new AxisErrorResponse(
                        "SIP stack user [" + id + "] not found.", HttpStatus.NOT_FOUND)));
    }

    @Override
    public List<SipStackUsers> loadByVirtaddr(int port) {
        // Filters on the same ssu.port column that loadWithStations binds as serverId.
        return relation.loadManyByFields(dsConf, Map.of("port", port));
    }

    @Override
    public List<SipStackUsers> loadClients() {
        // The type is compared by its code, and clients of every port are returned.
        return relation.loadManyByFields(dsConf, Map.of("type", SipStackEUserType.AOR.getCode()));
    }

    @Override
    public boolean checkUserinfoExists(String userinfo) {
        // count(*) always returns one row, so the count is never null when it is unboxed in the
        // comparison.
        Long count = RsCommand.selectOneScalar(dsConf, Long.class,
                "select count(*) from sip_stack_users where userinfo = :userinfo", Map.of("userinfo", userinfo));
        return count > 0;
    }

    @Override
    public void save(SipStackUsers sipStackUsers) {
        relation.save(dsConf, sipStackUsers);
    }

    @Override
    public void delete(Integer id) {
        // Throws NoRecordException on a missing id; only the user row is deleted here.
        relation.deleteOneById(dsConf, id);
    }
}
