package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.X509CertsBase;

import lombok.ToString;

/**
 * Extends properties from {@link X509CertsBase}.
 */
@ToString(callSuper = true)
public class X509Certs extends X509CertsBase {
}
