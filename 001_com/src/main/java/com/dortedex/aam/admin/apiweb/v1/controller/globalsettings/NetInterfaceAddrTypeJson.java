/*
 * Describes a network interface address type by id, name, implicit flag and enum type.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"id", "name", "implicit", "type"}))
@NoArgsConstructor
public class NetInterfaceAddrTypeJson {
    private Integer id;
    private String name;
    private boolean implicit;
    private NetEInterfaceAddrType type;
}
