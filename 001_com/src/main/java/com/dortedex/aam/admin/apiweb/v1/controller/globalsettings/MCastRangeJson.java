/*
 * Multicast address range, held as start and end IP strings that are not parsed or checked here.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class MCastRangeJson {

    private String startIPAddress;
    private String endIPAddress;

}
