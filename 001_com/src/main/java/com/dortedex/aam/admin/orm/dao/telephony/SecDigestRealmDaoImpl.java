/*
 * Saves and deletes digest realms through an unaliased relation over SecDigestRealms.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SecDigestRealms;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecDigestRealmDaoImpl implements SecDigestRealmDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<SecDigestRealms> relation = new Relation<>(SecDigestRealms.class);

    @Override
    public void saveRealm(SecDigestRealms realm) {
        relation.save(dsConf, realm);
    }

    @Override
    public void delete(Integer id) {
        // A null id is skipped because Map.of rejects null values; a missing id deletes nothing.
        if (id != null) {
            relation.deleteManyByFields(dsConf, Map.of("id", id));
        }
    }
}
