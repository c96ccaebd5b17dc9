package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAll;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class AamDisDevDaoImpl implements AamDisDevDao {

    private final DSConf dsConf;

    /**
     * Reads the view aam_dev_all: one row per MAC known from discovery or from aam_dev.
     */
    private final Relation<AamDevAll> relation = new Relation<>(AamDevAll.class).withAlias("da");

    public AamDisDevDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamDevAll getDevice(String mac) {
        return relation.selectMany(dsConf, "where da.stringid = :mac", Map.of("mac", mac)).stream()
                .findFirst()
                .orElseThrow(() -> new AxisErrorException(
                        new AxisErrorResponse("Device with mac " + mac + " not found", HttpStatus.NOT_FOUND)));
    }
}
