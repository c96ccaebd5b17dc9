/*
 * Looks up address types by their enum code and lists them all, through one Relation aliased niat.
 * The single lookup counts its results itself and reports both a missing type and a duplicated
 * type as a server error that carries the type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;
import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class NetInterfaceAddrTypeDaoImpl implements NetInterfaceAddrTypeDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<NetInterfaceAddrType> relation = new Relation<>(NetInterfaceAddrType.class)
            .withAlias("niat");

    @Override
    public NetInterfaceAddrType getNetInterfaceAddrType(NetEInterfaceAddrType type) {
        // Matches on the stored code, so the enum constant and the row's type column must use the
        // same code.
        List<NetInterfaceAddrType> types = relation.loadManyByFields(dsConf, Map.of("type", type.getCode()));
        if (types.isEmpty()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.ADDR_TYPE_MISSING, HttpStatus.INTERNAL_SERVER_ERROR.value(), type));
        }
        // Two rows with one code are refused rather than one being picked; for example, ids 3 and
        // 8 of the same type fail instead of returning 3.
        if (types.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.MULTIPLE_ADDR_TYPES_SAME_NAME, HttpStatus.INTERNAL_SERVER_ERROR.value(), type));
        }
        return types.get(0);
    }

    @Override
    public List<NetInterfaceAddrType> loadAll() {
        return relation.selectMany(dsConf, "order by niat.id");
    }
}
