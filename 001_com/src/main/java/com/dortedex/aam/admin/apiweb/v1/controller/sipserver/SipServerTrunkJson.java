/*
 * Carries a SIP trunk or proxy account between the JSON API and the service, and can compare the
 * properties a client sent against another instance. Lombok does not generate a setter where a
 * method of that name already exists, so the explicit setters take over for the tracked
 * properties. Each explicit setter adds the matching Fields constant to dirtyFields, so after
 * Jackson deserialization the set names exactly the tracked properties present in the body.
 * isDirtyFieldEquals then maps each dirty constant to its field by name and compares the values
 * reflectively. regStatus and connectionKeepAliveStatus keep their Lombok setters and have no
 * constant, so setting them is never recorded.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CaseFormat;
import com.google.gson.annotations.SerializedName;

import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Min;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * DTO object for SIP proxy accounts/trunks
 */
@Getter
@Setter
@NoArgsConstructor
public class SipServerTrunkJson {

    @Schema(description = "ID of the trunk.", example = "13")
    Integer id;

    @Schema(description = "Trunk nice name.", example = "My trunk 13")
    String name;

    @Schema(description = "Address of the proxy server.", example = "pbx.example")
    String proxyAddress;

    @Schema(description = "Port of the proxy server.", example = "5067")
    Integer proxyPort;

    @Schema(description = "Protocol for the proxy server (Values: UDP, TCP, TLS).", example = "UDP")
    SipEMsgTransport proxyTransport;

    /**
     * Jackson and Gson both map this field to the JSON name isDefault. The Java name
     * defaultAccount is still what the constant DEFAULT_ACCOUNT converts to in isDirtyFieldEquals.
     */
    @Schema(description = "Flag, if the trunk is default for the SIP server.", example = "false")
    @JsonProperty("isDefault")
    @SerializedName("isDefault")
    boolean defaultAccount;

    @Schema(description = "Flag, if the credentials are used.", example = "true")
    @JsonProperty("hasAuthentication")
    @SerializedName("hasAuthentication")
    boolean authentication;

    @Schema(description = "Username, may be null, if credentials are not used.", example = "my login 1")
    String login;

    @Schema(description = "Password is always null in the response.")
    String password;

    @Schema(description = "Flag, is the registrar server is used.", example = "true")
    @JsonProperty("hasRegistration")
    @SerializedName("hasRegistration")
    boolean registration;

    @Schema(description = "Interval that indicates how long the registration is valid.", example = "3600")
    Integer registrationExpiry;

    @Schema(description = "Interval to re-register after a registration failure", example = "30")
    Integer registrationRetrytout;

    @Schema(description = "User ID for the remote server.", example = "101")
    String remoteUserId;

    @Schema(description = "Address of the registrar server.", example = "pbx.example")
    String registrarAddress;

    @Schema(description = "Port of the registrar server.", example = "5060")
    Integer registrarPort;

    @Schema(description = "Protocol for the registrar server (Values: UDP, TCP, TLS).", example = "UDP")
    SipEMsgTransport registrarTransport;

    @Schema(description = "Status of the registration.", example = "200 OK", accessMode = Schema.AccessMode.READ_ONLY)
    String regStatus;

    @Schema(description = "Flag about enabling sending regular option packet to remote server to keep alive connection through NAT.", example = "false")
    Boolean connectionKeepaliveFlag;

    @Min(value = 30)
    @Schema(description = "How often to send regular option packet to remote server to keep alive connection through NAT.", example = "false")
    Integer connectionKeepaliveTimeout;

    @Schema(description = "Response (status code) of option packet from remote SIP server", example = "200", accessMode = Schema.AccessMode.READ_ONLY)
    String connectionKeepAliveStatus;

    @Schema(description = "True, if trunk is disabled", example = "false")
    Boolean disabled;

    /**
     * Final, so Lombok generates no setter for it; it starts empty and entries are only ever
     * added.
     */
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    /**
     * True only when the setter for that property ran on this instance.
     */
    @JsonIgnore
    public boolean isDirtyField(final Fields field) {
        return dirtyFields.contains(field);
    }

    public void setId(final Integer id) {
        dirtyFields.add(Fields.ID);
        this.id = id;
    }

    public void setName(final String name) {
        dirtyFields.add(Fields.NAME);
        this.name = name;
    }

    public void setProxyAddress(final String proxyAddress) {
        dirtyFields.add(Fields.PROXY_ADDRESS);
        this.proxyAddress = proxyAddress;
    }

    public void setProxyPort(final Integer proxyPort) {
        dirtyFields.add(Fields.PROXY_PORT);
        this.proxyPort = proxyPort;
    }

    public void setProxyTransport(final SipEMsgTransport proxyTransport) {
        dirtyFields.add(Fields.PROXY_TRANSPORT);
        this.proxyTransport = proxyTransport;
    }

    public void setDefaultAccount(final boolean defaultAccount) {
        dirtyFields.add(Fields.DEFAULT_ACCOUNT);
        this.defaultAccount = defaultAccount;
    }

    public void setAuthentication(final boolean authentication) {
        dirtyFields.add(Fields.AUTHENTICATION);
        this.authentication = authentication;
    }

    public void setLogin(final String login) {
        dirtyFields.add(Fields.LOGIN);
        this.login = login;
    }

    public void setPassword(final String password) {
        dirtyFields.add(Fields.PASSWORD);
        this.password = password;
    }

    public void setRegistration(final boolean registration) {
        dirtyFields.add(Fields.REGISTRATION);
        this.registration = registration;
    }

    public void setRegistrationExpiry(final Integer registrationExpiry) {
        dirtyFields.add(Fields.REGISTRATION_EXPIRY);
        this.registrationExpiry = registrationExpiry;
    }

    public void setRegistrationRetrytout(final Integer registrationRetrytout) {
        dirtyFields.add(Fields.REGISTRATION_RETRYTOUT);
        this.registrationRetrytout = registrationRetrytout;
    }

    public void setRemoteUserId(final String remoteUserId) {
        dirtyFields.add(Fields.REMOTE_USER_ID);
        this.remoteUserId = remoteUserId;
    }

    public void setRegistrarAddress(final String registrarAddress) {
        dirtyFields.add(Fields.REGISTRAR_ADDRESS);
        this.registrarAddress = registrarAddress;
    }

    public void setRegistrarPort(final Integer registrarPort) {
        dirtyFields.add(Fields.REGISTRAR_PORT);
        this.registrarPort = registrarPort;
    }

    public void setRegistrarTransport(final SipEMsgTransport registrarTransport) {
        dirtyFields.add(Fields.REGISTRAR_TRANSPORT);
        this.registrarTransport = registrarTransport;
    }

    public void setConnectionKeepaliveFlag(final Boolean connectionKeepaliveFlag) {
        dirtyFields.add(Fields.CONNECTION_KEEPALIVE_FLAG);
        this.connectionKeepaliveFlag = connectionKeepaliveFlag;
    }

    public void setConnectionKeepaliveTimeout(final Integer connectionKeepaliveTimeout) {
        dirtyFields.add(Fields.CONNECTION_KEEPALIVE_TIMEOUT);
        this.connectionKeepaliveTimeout = connectionKeepaliveTimeout;
    }

    public void setDisabled(final Boolean disabled) {
        dirtyFields.add(Fields.DISABLED);
        this.disabled = disabled;
    }

    @JsonIgnore
    @AssertTrue(message = "Port must be in range <1, 65535>")
    public boolean isValidPort() {
        if (proxyPort != null && ((proxyPort <= 0) || (proxyPort >= 65536))) {
            return false;
        }
        return (registrarPort == null) || (((registrarPort > 0) && (registrarPort < 65536)));
    }

    /**
     * Returns true when every requested property that is dirty on this instance holds an equal
     * value in other. Properties not dirty here are skipped, so with nothing dirty the result is
     * true. For example, if only name was set to "A" here, the result is true whenever other.name
     * is "A", whatever the other fields hold.
     */
    public boolean isDirtyFieldEquals(final SipServerTrunkJson other, Fields[] fields) {
        // A lambda cannot reassign a local variable, so the running result lives in an
        // AtomicBoolean. Once it is false, the check below skips the remaining fields.
        final AtomicBoolean result = new AtomicBoolean(true);
        // A null or empty array means every constant is compared.
        if (fields == null || fields.length == 0) {
            fields = Fields.values();
        }
        Arrays.stream(fields)
                .forEach(field -> {
                    if (result.get() && isDirtyField(field)) {
                        // enum constant names map to the camel-case field names
                        final String fieldName = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, field.name()); //NOSONAR
                        try {
                            // The converted name must match a field declared directly on the
                            // runtime class: for example, REGISTRATION_RETRYTOUT becomes
                            // registrationRetrytout and PROXY_ADDRESS becomes proxyAddress.
                            // Field.get boxes primitives such as defaultAccount, so Objects.equals
                            // compares by value and treats two nulls as equal.
                            final Field classField = getClass().getDeclaredField(fieldName);
                            result.set(Objects.equals(classField.get(this), classField.get(other)));
                        } catch (NoSuchFieldException | IllegalAccessException e) {
                            // A constant whose converted name matches no declared field, or a
                            // field that cannot be read, makes the whole comparison false instead
                            // of being ignored.
                            result.set(false);
                        }
                    }
                });
        return result.get();
    }

    /**
     * isDirtyFieldEquals converts each constant from upper underscore to lower camel case to find
     * the field above, and it depends on that mapping. Renaming a field without renaming its
     * constant makes every comparison that includes it return false.
     */
    public enum Fields {
        ID,
        NAME,
        PROXY_ADDRESS,
        PROXY_PORT,
        PROXY_TRANSPORT,
        DEFAULT_ACCOUNT,
        AUTHENTICATION,
        LOGIN,
        PASSWORD,
        REGISTRATION,
        REGISTRATION_EXPIRY,
        REGISTRATION_RETRYTOUT,
        REMOTE_USER_ID,
        REGISTRAR_ADDRESS,
        REGISTRAR_PORT,
        REGISTRAR_TRANSPORT,

        CONNECTION_KEEPALIVE_FLAG,
        CONNECTION_KEEPALIVE_TIMEOUT,
        DISABLED
    }
}
