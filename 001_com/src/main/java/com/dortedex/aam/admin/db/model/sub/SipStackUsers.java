/*
 * Adds to the base user record its associated station, user and registrar, and enum views of the
 * raw type, transport and keep-alive codes. Reads go through two static EnumConverterBase
 * instances shared by every object, one for each enum class. The transport converter serves both
 * the proxy and the registrar fields, and each setter stores its enum's getCode().
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackUsersBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;
import cz.nn.netspeaker.common.gen.enums.SipStackEKeepAliveMode;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SipStackUsers extends SipStackUsersBase {

	/**
	 * Created once per class rather than on each call, unlike the getters in the other model
	 * classes here.
	 */
	private static final EnumConverterBase<SipStackEUserType> sipStackEUserTypeBase = new EnumConverterBase<SipStackEUserType>(
			SipStackEUserType.class);

	private static final EnumConverterBase<SipEMsgTransport> sipEMsgTransportBase = new EnumConverterBase<SipEMsgTransport>(
			SipEMsgTransport.class);
	
	@Assoc(fkThere="ownerTerminalid=id")
	private CctStations cctStation;

	@Assoc(fkThere="ownerId=id")
	private SecUsers secUser;
	
	@Assoc(fkThere="userid=id")
	private SipStackRegistrar sipStackRegistrar;
	
	public void setTypeEnum(SipStackEUserType type) {
		this.type = type.getCode();
	}

	public SipStackEUserType getTypeEnum() {
		return sipStackEUserTypeBase.convertToEntityAttribute(this.type);
	}

	/**
	 * Every enum setter here dereferences its argument, so null throws NullPointerException
	 * instead of clearing the field.
	 */
	public void setProxysrvTransportEnum(SipEMsgTransport transport) {
		this.proxysrvTransport = transport.getCode();
	}

	public SipEMsgTransport getProxysrvTransportEnum() {
		return sipEMsgTransportBase.convertToEntityAttribute(this.proxysrvTransport);
	}

	public void setRegistrarsrvTransportEnum(SipEMsgTransport transport) {
		this.registrarsrvTransport = transport.getCode();
	}

	public SipEMsgTransport getRegistrarsrvTransportEnum() {
		return sipEMsgTransportBase.convertToEntityAttribute(this.registrarsrvTransport);
	}

	public void setKeepaliveModeEnum(SipStackEKeepAliveMode keepaliveMode) {
		this.keepaliveMode = keepaliveMode.getCode();
	}
	
}
