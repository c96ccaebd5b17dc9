package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.X509MasterPublicKeyBase;

import lombok.ToString;

/**
 * Extends properties from {@link X509MasterPublicKeyBase}.
 */
@ToString(callSuper = true)
public class X509MasterPublicKey extends X509MasterPublicKeyBase {
}
