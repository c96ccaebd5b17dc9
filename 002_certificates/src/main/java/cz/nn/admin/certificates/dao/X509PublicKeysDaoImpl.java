/*
 * Loads an x509_public_keys row by id through a Relation and the injected DSConf; there are no
 * write methods, so keys are only read here.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509PublicKeys;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class X509PublicKeysDaoImpl implements X509PublicKeysDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<X509PublicKeys> relation = new Relation<>(X509PublicKeys.class);

    @Override
    public X509PublicKeys get(Integer id) {
        return relation.loadOneById(dsConf, id);
    }
}
