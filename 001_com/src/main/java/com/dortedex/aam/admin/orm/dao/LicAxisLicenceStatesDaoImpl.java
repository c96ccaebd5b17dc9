/*
 * Reads the current licence state with a single ordered query and keeps only the first row.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicAxisLicenceStatesDaoImpl implements LicAxisLicenceStatesDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<LicAxisLicenceStates> relation = new Relation<>(LicAxisLicenceStates.class)
            .withAlias("las");

    @Override
    public Optional<LicAxisLicenceStates> getCurrent() {
        // The in test is true for rows whose node is an active instance, and desc puts those
        // first. id and then nodeid decide the rest. Example: row 1 on an inactive node and row 2
        // on an active one give row 2.
        List<LicAxisLicenceStates> states = relation.selectMany(dsConf,
                "order by las.nodeid in (select id from db_itf_active_instances) desc, las.id, las.nodeid");
        return states.stream().findFirst();
    }
}
