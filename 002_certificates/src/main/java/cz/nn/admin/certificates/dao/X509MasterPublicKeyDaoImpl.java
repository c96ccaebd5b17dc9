/*
 * Loads an x509_master_public_key row by id through a Relation and the injected DSConf; its keyid
 * names the x509_public_keys row that X509PublicKeysDao.get loads.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509MasterPublicKey;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class X509MasterPublicKeyDaoImpl implements X509MasterPublicKeyDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<X509MasterPublicKey> relation = new Relation<>(X509MasterPublicKey.class);

    @Override
    public X509MasterPublicKey get(Integer id) {
        return relation.loadOneById(dsConf, id);
    }
}
