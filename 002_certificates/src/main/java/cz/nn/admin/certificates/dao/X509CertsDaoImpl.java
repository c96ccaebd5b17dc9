/*
 * Implements X509CertsDao on one Relation whose alias xc the query fragments below rely on, so
 * renaming the alias means editing those strings too.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class X509CertsDaoImpl implements X509CertsDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<X509Certs> relation = new Relation<>(X509Certs.class).withAlias("xc");

    @Override
    public X509Certs get(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<X509Certs> findByIssuerId(Integer issuerId) {
        // Map.of throws NullPointerException on a null issuerId before any query runs; otherwise,
        // e.g., 3 gives every row with issuerid 3 by ascending id, certificate 3 included if
        // self-signed.
        return relation.selectMany(dsConf, "where xc.issuerid = :issuerId order by xc.id", Map.of("issuerId", issuerId));
    }

    @Override
    public List<X509Certs> getAll() {
        // No where clause: every row, lowest id first.
        return relation.selectMany(dsConf, "order by xc.id");
    }
}
