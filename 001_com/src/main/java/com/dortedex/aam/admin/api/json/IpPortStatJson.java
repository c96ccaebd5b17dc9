/*
 * Plain holder of numeric IP port record fields with Lombok getters and setters and no dirty
 * tracking; the no-argument constructor lets it be created empty and filled through setters.
 */
package com.dortedex.aam.admin.api.json;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class IpPortStatJson
{
    private Integer id;

    private Integer nodeId;

    private Integer addrId;

    private Integer protocol;

    private Integer port;

    private Integer range;

    private Boolean own;

    private Integer update;

    /**
     * Assigns all eight fields in their declared order.
     */
    public IpPortStatJson(Integer id, Integer nodeId, Integer addrId, Integer protocol, Integer port, Integer range, Boolean own, Integer update)
    {
        this.id = id;
        this.nodeId = nodeId;
        this.addrId = addrId;
        this.protocol = protocol;
        this.port = port;
        this.range = range;
        this.own = own;
        this.update = update;
    }
}
