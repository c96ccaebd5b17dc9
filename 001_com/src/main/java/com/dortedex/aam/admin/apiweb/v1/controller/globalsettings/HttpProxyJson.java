package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

import java.util.EnumSet;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

public class HttpProxyJson {

    private Boolean httpsEnabled;

    private Integer httpsPort;

    private Boolean httpEnabled;

    private Integer httpPort;

    private Cdri3ENetTlsFltProtocol tlsMinProtocol;

    @CertExistsAndHasPrivateKey(required = false)
    private Integer tlsCertId;

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    @JsonIgnore
    @Getter
    @Setter
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    public static enum Fields {
        httpsEnabled,
        httpsPort,
        httpEnabled,
        httpPort,
        tlsMinProtocol,
        tlsCertId
    }

    public void setHttpsEnabled(Boolean httpsEnabled) {
        dirtyFields.add(Fields.httpsEnabled);
        this.httpsEnabled = httpsEnabled;
    }

    public void setHttpsPort(Integer httpsPort) {
        dirtyFields.add(Fields.httpsPort);
        this.httpsPort = httpsPort;
    }

    public void setHttpEnabled(Boolean httpEnabled) {
        dirtyFields.add(Fields.httpEnabled);
        this.httpEnabled = httpEnabled;
    }

    public void setHttpPort(Integer httpPort) {
        dirtyFields.add(Fields.httpPort);
        this.httpPort = httpPort;
    }

    public void setTlsMinProtocol(Cdri3ENetTlsFltProtocol tlsMinProtocol) {
        dirtyFields.add(Fields.tlsMinProtocol);
        this.tlsMinProtocol = tlsMinProtocol;
    }

    public void setTlsCertId(Integer tlsCertId) {
        dirtyFields.add(Fields.tlsCertId);
        this.tlsCertId = tlsCertId;
    }

    @Generated
    public Boolean getHttpsEnabled() {
        return httpsEnabled;
    }

    @Generated
    public Integer getHttpsPort() {
        return httpsPort;
    }

    @Generated
    public Boolean getHttpEnabled() {
        return httpEnabled;
    }

    @Generated
    public Integer getHttpPort() {
        return httpPort;
    }

    @Generated
    public Cdri3ENetTlsFltProtocol getTlsMinProtocol() {
        return tlsMinProtocol;
    }

    @Generated
    public Integer getTlsCertId() {
        return tlsCertId;
    }
}
