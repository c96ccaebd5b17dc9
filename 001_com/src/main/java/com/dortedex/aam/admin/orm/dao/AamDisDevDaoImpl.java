/*
 * Reads discovered devices from the view behind AamDevAll, either one by MAC or as a filtered
 * page. getDevices builds a list of SQL conditions and a matching parameter map step by step, each
 * optional criterion adding one condition. It then joins them with "and" behind a single where and
 * passes them to PostgresPageUtil together with the sort columns.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.util.ObjectFilter;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.nnmapper.DSConf;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class AamDisDevDaoImpl implements AamDisDevDao {

    private final DSConf dsConf;

    /**
     * Reads the view aam_dev_all: one row per MAC known from discovery or from aam_dev.
     */
    private final Relation<AamDevAll> relation = new Relation<>(AamDevAll.class).withAlias("da");

    /**
     * Sort keys handed to PostgresPageUtil, each mapped to the column of the same name.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "name", "name", "ipaddr", "ipaddr", "stringid", "stringid", "type", "type");

    public AamDisDevDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamDevAll getDevice(String mac) {
        // singletonMap takes a null mac, which matches no row: such a device is not found.
        return relation.selectMany(dsConf, "where da.stringid = :mac", Collections.singletonMap("mac", mac)).stream()
                .findFirst()
                .orElseThrow(() -> new AxisErrorException(
                        new AxisErrorResponse("Device with mac " + mac + " not found", HttpStatus.NOT_FOUND)));
    }

    @Override
    public Page<AamDevAll> getDevices(Pageable pageable, ObjectFilter filter, String query, List<Integer> statuses,
                                      boolean withoutZones, MissingItem missingItem) {
        List<String> conditions = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        // Always added, so the where clause is never empty. coalesce keeps rows whose type is
        // null, which a plain <> would drop because a comparison with null is not true.
        conditions.add("coalesce(da.type, -1) <> :sipMicType");
        params.put("sipMicType", NetspkEAamDevType.SIP_MIC.getCode());
        // The filter's leading where is cut off and its conditions are put in parentheses, so an
        // or inside them stays inside the and chain. Example: " where da.status = :s or da.type =
        // :t" becomes "( da.status = :s or da.type = :t)", and the filter's own parameters join
        // the map.
        if (filter != null && !filter.getWhereString().isEmpty()) {
            // the filter's where string is " where <conditions>"
            conditions.add("(" + filter.getWhereString().trim().substring("where".length()) + ")");
            params.putAll(filter.getParameterMap());
        }
        if (query != null && !query.isEmpty()) {
            conditions.add("(lower(da.name) like :query or lower(da.stringid) like :query"
                    + " or lower(da.ipaddr) like :query or lower(da.productname) like :query)");
            // Lowercased to match the lower() columns. Backslash, % and _ are escaped so they
            // match literally, with backslash first so the later escapes are not doubled. Example:
            // query "A_1%" becomes "%a\_1\%%".
            params.put("query", "%" + query.toLowerCase().replace("\\", "\\\\").replace("%", "\\%")
                    .replace("_", "\\_") + "%");
        }
        // Only a null list skips the status condition.
        if (statuses != null) {
            conditions.add("da.status in (:statuses)");
            params.put("statuses", statuses);
        }
        // A device counts as zoned as soon as any of its sinks appears in aam_zone_sink.
        if (withoutZones) {
            conditions.add("not exists (select 1 from aam_dev_sink ds join aam_zone_sink zs on zs.sinkid = ds.id"
                    + " where ds.devid = da.id)");
        }
        // An empty string counts as missing, just like null.
        if (missingItem == MissingItem.IP_ADDRESS) {
            conditions.add("(da.ipaddr is null or da.ipaddr = '')");
        } else if (missingItem == MissingItem.STREAM) {
            // A device passes when none of its sinks has a stat row with an IP address, so devices
            // with no sinks at all pass too.
            conditions.add("not exists (select 1 from aam_dev_sink ds join aam_dev_sink_stat ss on ss.sinkid = ds.id"
                    + " where ds.devid = da.id and ss.ipaddr is not null)");
        }
        // The result looks like "where coalesce(da.type, -1) <> :sipMicType and da.status in
        // (:statuses)", with one clause per criterion used.
        return PostgresPageUtil.selectPagedResult(dsConf, relation, pageable, SORT_COLUMNS, "da",
                "where " + String.join(" and ", conditions), params);
    }
}
