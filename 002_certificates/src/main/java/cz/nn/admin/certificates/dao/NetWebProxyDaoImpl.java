/*
 * Implements NetWebProxyDao by passing each call to one Relation over NetWebProxy, always with the
 * Spring-injected DSConf. getOne is get with the fixed id 1, so both fail alike on a missing row.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.NetWebProxy;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetWebProxyDaoImpl implements NetWebProxyDao {

    /**
     * The only row in use.
     */
    private static final int PROXY_ID = 1;

    /**
     * Set by Spring after construction; it stays null in an instance created with new.
     */
    @Autowired
    private DSConf dsConf;

    private final Relation<NetWebProxy> relation = new Relation<>(NetWebProxy.class);

    @Override
    public NetWebProxy get(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public NetWebProxy getOne() {
        return relation.loadOneById(dsConf, PROXY_ID);
    }

    @Override
    public void update(NetWebProxy netWebProxy) {
        relation.save(dsConf, netWebProxy);
    }
}
