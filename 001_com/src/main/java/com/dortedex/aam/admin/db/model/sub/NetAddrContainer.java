/*
 * Address container row that holds its address ranges, each pointing back to the container through
 * containerid.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetAddrContainerBase;

import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class NetAddrContainer extends NetAddrContainerBase {

    /**
     * Starts empty, never null, until ranges are filled in.
     */
    @Assoc(fkThere = "containerid=id")
    protected List<NetAddrRange> ranges = new ArrayList<>();
}
