/*
 * Looks up an account's registration status by account id through a named-parameter JDBC query and
 * returns the first non-null status, or null.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@AllArgsConstructor
public class SipStackNetifAccountStateDaoImpl implements SipStackNetifAccountStateDao {

    private final NamedParameterJdbcTemplate jdbc;

    @Override
    public String getAccountRegStateByAccountId(int accountId) {
        log.info("Account ID: {}", accountId);
        String sql =
            "select reg_status from sip_stack_netitf_account_state where id = :accountId order by nodeid";
        Map<String, Integer> paramMap = Map.of(
            "accountId", accountId
        );
        // Rows come back sorted by nodeid, so the non-null status with the lowest nodeid wins, and
        // no rows or only null statuses give null.
        String regStatus = jdbc.queryForList(sql, paramMap, String.class)
            .stream().filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
        log.info("Registration status: {}", regStatus);
        return regStatus;
    }
}
