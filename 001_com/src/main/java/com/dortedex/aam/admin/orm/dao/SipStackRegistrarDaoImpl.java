/*
 * Reads sip_stack_registrar through one mapper relation aliased ssr, so every where clause below
 * names its columns as ssr.*. Each method binds named parameters from a Map. The substring
 * searches use strpos and order by id, so their results come in a stable order. loadByUserId picks
 * the newest of several registrations itself instead of relying on a single row per user.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SipStackRegistrarDaoImpl implements SipStackRegistrarDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<SipStackRegistrar> relation = new Relation<>(SipStackRegistrar.class).withAlias("ssr");

    @Override
    public Optional<SipStackRegistrar> findById(Integer id) {
        return relation.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public List<SipStackRegistrar> findByUserAgent(String userAgent) {
        // strpos matches the text literally, so % or _ in a user agent name are not wildcards.
        return relation.selectMany(dsConf, "where strpos(ssr.ua_name, :userAgent) > 0 order by ssr.id",
                Map.of("userAgent", userAgent));
    }

    @Override
    public List<SipStackRegistrar> findByUserAgentWithExcludes(String userAgent, List<Integer> excludedUserIds) {
        // Map.of rejects null values, so a null userAgent or a null excludedUserIds list throws
        // before the query runs.
        return relation.selectMany(dsConf,
                "where strpos(ssr.ua_name, :userAgent) > 0 and ssr.userid not in (:excluded) order by ssr.id",
                Map.of("userAgent", userAgent, "excluded", excludedUserIds));
    }

    @Override
    public SipStackRegistrar loadByUserId(Integer userId) {
        // Newest validto comes first and id breaks ties, so get(0) is the latest registration;
        // e.g. rows with validto 10:00 and 12:00 yield the 12:00 row.
        List<SipStackRegistrar> registrars = relation.selectMany(dsConf,
                "where ssr.userid = :userId order by ssr.validto desc, ssr.id", Map.of("userId", userId));
        // An empty list means the user has no row, which is reported by exception rather than by
        // returning null.
        if (registrars.isEmpty()) {
            throw new NoRecordException("No registration of SIP stack user " + userId);
        }
        return registrars.get(0);
    }
}
