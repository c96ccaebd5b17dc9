/*
 * Saves and deletes telephony property sets through a mapper relation over CctProperties.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctProperties;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CctPropertiesDaoImpl implements CctPropertiesDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<CctProperties> relation = new Relation<>(CctProperties.class);

    @Override
    public void delete(Integer id) {
        // A null id is skipped because Map.of would throw NullPointerException on a null value; a
        // missing id deletes nothing.
        if (id != null) {
            relation.deleteManyByFields(dsConf, Map.of("id", id));
        }
    }

    @Override
    public void save(CctProperties cctProperties) {
        relation.save(dsConf, cctProperties);
    }
}
