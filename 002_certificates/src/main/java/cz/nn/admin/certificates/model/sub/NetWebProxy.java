/*
 * Adds a typed view of the minimum TLS protocol to the net_web_proxy row, converting the stored
 * int code on every call rather than caching it.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.NetWebProxyBase;
import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.Cdri3ENetTlsFltProtocol;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class NetWebProxy extends NetWebProxyBase {

    /**
     * Static, so one converter serves all instances.
     */
    private static final EnumConverterBase<Cdri3ENetTlsFltProtocol> cdri3ENetTlsFltProtocolBase = new EnumConverterBase<Cdri3ENetTlsFltProtocol>(
            Cdri3ENetTlsFltProtocol.class);

    /**
     * Null when tlsminprotocol is null or has no matching constant.
     */
    public Cdri3ENetTlsFltProtocol getTlsminprotocolEnum() {
        // Reads the inherited field directly; there is no enum setter, so change tlsminprotocol to
        // change this result.
        return cdri3ENetTlsFltProtocolBase.convertToEntityAttribute(this.tlsminprotocol);
    }
}
