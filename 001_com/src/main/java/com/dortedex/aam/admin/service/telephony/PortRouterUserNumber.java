/*
 * Immutable holder of the four ids that createPagingVoipPort returns after creating a paging port,
 * so a caller can later address each created row.
 */
package com.dortedex.aam.admin.service.telephony;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Ids of the rows made for a paging VoIP port: the port (ps_virt_addr), its router, the telephony
 * user (cct_users) and the router number that dials the user (cct_routers_number).
 */
@Getter
@AllArgsConstructor
public class PortRouterUserNumber {

    private final Integer portId;

    private final Integer routerId;

    private final Integer userId;

    private final Integer numberId;
}
