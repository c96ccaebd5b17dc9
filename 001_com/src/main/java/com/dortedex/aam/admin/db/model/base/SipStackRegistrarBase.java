/*
 * Maps one sip_stack_registrar row so it can be filled both by the mapper and from JSON row
 * notifications. Jackson annotations on the fields give the snake_case column names for the ua and
 * uri fields, and validto gets the JSR-310 LocalDateTime serializer and deserializer. Lombok
 * supplies accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sip_stack_registrar, filled by the SIP registrar. validto 1601-01-01 means not
 * registered. The JSON names are the column names, as sent in row notifications.
 */
@Getter
@Setter
@ToString
public class SipStackRegistrarBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer userid;
    protected Integer balancerid;

    /**
     * The jsr310 serializer pair is named on the field, so this property converts even where no
     * Java time module is registered on the ObjectMapper.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    protected LocalDateTime validto;

    @JsonProperty("ua_type") protected Integer uaType;
    @JsonProperty("ua_name") protected String uaName;
    @JsonProperty("ua_mac") protected String uaMac;
    @JsonProperty("uri_hostname") protected String uriHostname;
    @JsonProperty("uri_ipaddr") protected String uriIpaddr;
    @JsonProperty("uri_transport") protected Integer uriTransport;
}
