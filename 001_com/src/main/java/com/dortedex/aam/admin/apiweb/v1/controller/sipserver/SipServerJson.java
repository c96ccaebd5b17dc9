/*
 * Carries a SIP server's settings between the JSON API and the service, and records which
 * properties have been assigned. Getters come from Lombok, but every setter is written out by
 * hand. Jackson fills the object through those setters, and each one adds its Fields constant to
 * dirtyFields before storing the value. After deserialization, isDirtyField therefore tells a
 * property that was sent, even as null or false, from one that was left out. When the object is
 * marked @Valid, bean validation runs the class-level @SipTls constraint, the per-field
 * constraints and isValidPort.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.validation.annotation.CertExists;
import com.dortedex.aam.admin.validation.annotation.SipTls;
import com.dortedex.aam.admin.validation.annotation.TcpPortAvailable;
import com.dortedex.aam.admin.validation.annotation.UdpPortAvailable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.PsPortStateAttr;
import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import javax.validation.constraints.AssertTrue;

import lombok.Getter;

@SipTls
@Getter
public class SipServerJson {
    @Schema(description = "ID of SIP server", example = "13")
    Integer id;

    @Schema(description = "SIP server name.", example = "My SIP server 13")
    String name;

    @Schema(description = "URL address of the SIP user agent.", example = "useragent.example")
    String domain;

    @Schema(description = "If authentication is required or not.", example = "true")
    boolean authRequired;

    @Schema(description = "If TCP is enabled.", example = "true")
    boolean tcpEnabled;

    @Schema(description = "TCP port.", example = "5060")
    @TcpPortAvailable(required = false)
    Integer tcpPort;

    @Schema(description = "If UDP is required.", example = "true")
    boolean udpEnabled;

    @Schema(description = "UDP port.", example = "5061")
    @UdpPortAvailable(required = false)
    Integer udpPort;

    @Schema(description = "If TLS is enabled.", example = "false")
    boolean tlsEnabled;

    @Schema(description = "TLS port.", example = "0")
    @TcpPortAvailable(required = false)
    Integer tlsPort;

    @Schema(description = "SRTP mode, Possible values: ENABLE, DEMAND, DISABLE", example = "DISABLE")
    SwESdpSecurityMode srtpMode;

    @Schema(description = "ID of certificate to be used by SIP server.", example = "0")
    @CertExists(required = false)
    Integer tlsCertid;

    @Schema(description = "Sets maximum call's duration in seconds. 0 means infinite.")
    Integer callDuration;

    @Schema(description = "Minimal registration expiry.", example = "30")
    Integer registrarMinExpiry;

    @Schema(description = "Maximal registration expiry.", example = "3600")
    Integer registrarMaxExpiry;

    @Schema(description = "SIP Server status. Supported values: OFF, CONFIG, READY, ERROR, ACTIVE", example = "OFF")
    PsPortStateAttr status;

    /**
     * Starts empty for every instance and only grows, since nothing in the class removes an entry;
     * reusing one object across several updates keeps the earlier marks.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    @AssertTrue(message = "Port must be in range <1, 65535>")
    public boolean isValidPort() {
        // Each port may be null, meaning unset, or must lie in 1 to 65535: a udpPort of 0 or 65536
        // fails, while 5061 passes.
        if (udpPort != null && ((udpPort <= 0) || (udpPort >= 65536))) {
            return false;
        }
        if (tcpPort != null && ((tcpPort <= 0) || (tcpPort >= 65536))) {
            return false;
        }
        // The TLS port follows the same rule written in positive form: null passes, and 1 through
        // 65535 pass.
        return (tlsPort == null) || (((tlsPort > 0) && (tlsPort < 65536)));
    }

    /**
     * Every setter marks its field dirty before assigning. A setter called with the value already
     * held still counts as a change.
     */
    public void setId(Integer id) {
        dirtyFields.add(SipServerJson.Fields.id);
        this.id = id;
    }

    public void setName(String name) {
        dirtyFields.add(SipServerJson.Fields.name);
        this.name = name;
    }

    public void setDomain(String domain) {
        dirtyFields.add(SipServerJson.Fields.domain);
        this.domain = domain;
    }

    public void setAuthRequired(boolean authRequired) {
        dirtyFields.add(SipServerJson.Fields.authRequired);
        this.authRequired = authRequired;
    }

    public void setTcpEnabled(boolean tcpEnabled) {
        dirtyFields.add(SipServerJson.Fields.tcpEnabled);
        this.tcpEnabled = tcpEnabled;
    }

    public void setTcpPort(Integer tcpPort) {
        dirtyFields.add(SipServerJson.Fields.tcpPort);
        this.tcpPort = tcpPort;
    }

    public void setUdpEnabled(boolean udpEnabled) {
        dirtyFields.add(SipServerJson.Fields.udpEnabled);
        this.udpEnabled = udpEnabled;
    }

    public void setUdpPort(Integer udpPort) {
        dirtyFields.add(SipServerJson.Fields.udpPort);
        this.udpPort = udpPort;
    }

    public void setTlsEnabled(boolean tlsEnabled) {
        dirtyFields.add(SipServerJson.Fields.tlsEnabled);
        this.tlsEnabled = tlsEnabled;
    }

    public void setTlsPort(Integer tlsPort) {
        dirtyFields.add(SipServerJson.Fields.tlsPort);
        this.tlsPort = tlsPort;
    }

    public void setSrtpMode(SwESdpSecurityMode srtpMode) {
        dirtyFields.add(SipServerJson.Fields.srtpMode);
        this.srtpMode = srtpMode;
    }

    public void setTlsCertid(Integer tlsCertid) {
        dirtyFields.add(SipServerJson.Fields.tlsCertid);
        this.tlsCertid = tlsCertid;
    }

    public void setRegistrarMinExpiry(Integer registrarMinExpiry) {
        dirtyFields.add(SipServerJson.Fields.registrarMinExpiry);
        this.registrarMinExpiry = registrarMinExpiry;
    }

    public void setRegistrarMaxExpiry(Integer registrarMaxExpiry) {
        dirtyFields.add(SipServerJson.Fields.registrarMaxExpiry);
        this.registrarMaxExpiry = registrarMaxExpiry;
    }

    public void setStatus(PsPortStateAttr status) {
        dirtyFields.add(SipServerJson.Fields.status);
        this.status = status;
    }

    public void setCallDuration(Integer callDuration) {
        dirtyFields.add(Fields.callDuration);
        this.callDuration = callDuration;
    }

    /**
     * Reports only whether the matching setter ran on this instance, not whether the value differs
     * from anything stored.
     */
    @JsonIgnore
    public boolean isDirtyField(SipServerJson.Fields field) {
        return dirtyFields.contains(field);
    }

    /**
     * Constant names match the Java field names exactly, with one constant for each property
     * except dirtyFields. A new property is tracked only if it gets both a constant and a setter
     * that marks it.
     */
    public enum Fields {
        id,
        name,
        domain,
        authRequired,
        tcpEnabled,
        tcpPort,
        udpEnabled,
        udpPort,
        tlsEnabled,
        tlsPort,
        srtpMode,
        tlsCertid,
        registrarMinExpiry,
        registrarMaxExpiry,
        status,
        callDuration
    }
}
