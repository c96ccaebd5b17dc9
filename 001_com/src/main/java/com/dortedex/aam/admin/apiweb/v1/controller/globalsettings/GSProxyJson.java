/*
 * Binds web access (proxy) settings and tracks which fields a request set, as AccessoryUpdateData
 * does. An update can therefore skip fields that were not sent and still clear a field that was
 * sent as null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamWsAccess;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

/**
 * Web access (proxy) settings. Each setter marks its field dirty, so an update changes only the
 * fields sent.
 */
@Getter
public class GSProxyJson {

    public enum Fields {
        accessType, host, port
    }

    /**
     * Kept out of JSON. It starts empty, so a freshly built object reports no field as dirty.
     */
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    @Schema(description = "Type of web access")
    private NetspkEAamWsAccess accessType;

    @Schema(example = "proxy.example.com", description = "Proxy host")
    private String host;

    @Schema(example = "8080", description = "Proxy port")
    private Integer port;

    /**
     * Jackson reaches these setters only for keys in the body. With {"port": 8080}, only port is
     * dirty, and accessType and host keep their stored values.
     */
    public void setAccessType(NetspkEAamWsAccess accessType) {
        dirtyFields.add(Fields.accessType);
        this.accessType = accessType;
    }

    public void setHost(String host) {
        dirtyFields.add(Fields.host);
        this.host = host;
    }

    public void setPort(Integer port) {
        dirtyFields.add(Fields.port);
        this.port = port;
    }
}
