/*
 * Adds a typed view of the store's result code to the answer row, converting the stored int on
 * every call.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.X509StoreReqResultBase;
import cz.nn.common.enums.X509EStoreResult;
import cz.nn.common.persistence.enums.EnumConverterBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class X509StoreReqResult extends X509StoreReqResultBase {

    /**
     * Static, so one converter serves all instances.
     */
    private static final EnumConverterBase<X509EStoreResult> x509EStoreResultBase = new EnumConverterBase<X509EStoreResult>(
            X509EStoreResult.class);

    /**
     * Null when result is null or has no matching constant.
     */
    public X509EStoreResult getResultEnum() {
        // Null here can mean a null result or an unknown code; getResult tells the two apart.
        return x509EStoreResultBase.convertToEntityAttribute(this.result);
    }
}
