package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.X509StoreReqBase;

import lombok.ToString;

/**
 * Extends properties from {@link X509StoreReqBase}.
 */
@ToString(callSuper = true)
public class X509StoreReq extends X509StoreReqBase {
}
