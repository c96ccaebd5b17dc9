/*
 * Maps the columns of net_web_proxy one to one onto protected fields that NetWebProxy extends.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_web_proxy: the HTTP and HTTPS ports of the web access and its TLS certificate.
 * Row 1 is the one in use.
 */
@Getter
@Setter
@ToString
public class NetWebProxyBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Wrapper types throughout, so each flag may read as null, a third state beside true and
     * false.
     */
    protected Boolean tcpenable;
    protected Integer tcpport;
    protected Boolean tlsenable;
    protected Integer tlsport;
    /**
     * Raw int code, decoded by NetWebProxy.getTlsminprotocolEnum.
     */
    protected Integer tlsminprotocol;
    protected Integer tlscertid;
}
