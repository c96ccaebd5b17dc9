/*
 * Writes crypto suite rows through one relation held by the component, with the data source
 * injected into a field by Spring.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaRtpCrypto;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaRtpCryptoDAOImpl implements MediaRtpCryptoDAO {

    @Autowired
    private DSConf dsConf;

    private final Relation<MediaRtpCrypto> relation = new Relation<>(MediaRtpCrypto.class);

    @Override
    public void store(MediaRtpCrypto mediaRtpCrypto) {
        // No joins are declared, so only the suite row is saved.
        relation.save(dsConf, mediaRtpCrypto);
    }
}
