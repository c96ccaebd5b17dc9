package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.X509PublicKeysBase;

import lombok.ToString;

/**
 * Extends properties from {@link X509PublicKeysBase}.
 */
@ToString(callSuper = true)
public class X509PublicKeys extends X509PublicKeysBase {
}
