/*
 * Maps one net_addr_range row, a member of the container named by containerid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_addr_range: size consecutive addresses or ports from base {NetEAddrRangeType}.
 * base is text: an IP address, or a port number for a PORT range.
 */
@Getter
@Setter
@ToString
public class NetAddrRangeBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer containerid;
    protected String base;
    protected Integer size;
    /**
     * Code of the range kind, which decides how base is read; for a PORT range, base "5000" with
     * size 10 covers ports 5000 to 5009.
     */
    protected Integer type;
}
