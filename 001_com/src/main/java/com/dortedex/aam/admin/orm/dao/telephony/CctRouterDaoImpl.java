/*
 * Returns the id of a router by its name, inserting the router first when absent, using one SQL
 * statement.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.RsCommand;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CctRouterDaoImpl implements CctRouterDao {

    @Autowired
    private DSConf dsConf;

    /**
     * The insert is skipped on a name conflict; the select then finds the existing row.
     */
    @Override
    public int createOrGetByName(String name, boolean main) {
        // E.g. when R1 is absent, ins returns the new id and that row is taken. When R1 exists,
        // ins is empty, so the second branch returns the stored id and main is ignored.
        String sql = """
                with ins as (insert into cct_routers (name, main) values (:name, :main) \
                on conflict (name) do nothing returning id) \
                select id from ins union all select id from cct_routers where name = :name limit 1""";
        // The scalar is read as Integer and unboxed into the int result.
        return RsCommand.selectOneScalar(dsConf, Integer.class, sql, Map.of("name", name, "main", main));
    }
}
