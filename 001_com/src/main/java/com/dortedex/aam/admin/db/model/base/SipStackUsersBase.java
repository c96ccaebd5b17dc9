/*
 * Mutable model of a SIP user account row, with proxy and registrar server ids, schemes and
 * transports, and a keepalive mode; Lombok adds accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SipStackUsersBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String descr;
    protected Integer type;
    protected Integer port;
    protected String userinfo;
    protected String accountname;
    /**
     * Primitive, so it defaults to false and Lombok names its getter isAccountDefault;
     * registrationEnable and disabled work the same way.
     */
    protected boolean accountDefault;
    protected Integer proxysrvId;
    protected Integer proxysrvScheme;
    protected Integer proxysrvTransport;
    protected boolean registrationEnable;
    protected Integer registrarsrvId;
    protected Integer registrarsrvScheme;
    protected Integer registrarsrvTransport;
    protected Integer secclientid;
    protected boolean disabled;
    protected Integer keepaliveMode;
}
