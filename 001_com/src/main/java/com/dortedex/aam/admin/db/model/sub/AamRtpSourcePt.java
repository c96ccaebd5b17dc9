/*
 * RTP payload type model that exposes its codec, channel layout and sample format codes as enums.
 * Three static converters are built once at class load and shared by every instance. Each getter
 * passes the stored code to its converter, and each setter stores the code of the given constant.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamRtpSourcePtBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamRtpSourcePt extends AamRtpSourcePtBase {

	/**
	 * Static, so the converters are created once per class, not once per row.
	 */
	private static final EnumConverterBase<MediaEAudioCoding> codingBase = new EnumConverterBase<MediaEAudioCoding>(
			MediaEAudioCoding.class);

	private static final EnumConverterBase<NetspkEChannelLayout> layoutBase = new EnumConverterBase<NetspkEChannelLayout>(
			NetspkEChannelLayout.class);

	private static final EnumConverterBase<MediaESampleFormat> formatBase = new EnumConverterBase<MediaESampleFormat>(
			MediaESampleFormat.class);

	public MediaEAudioCoding getAudiopropCodecEnum() {
		return codingBase.convertToEntityAttribute(this.audiopropCodec);
	}

	/**
	 * A null argument throws NullPointerException; the same holds for the channel layout setter.
	 */
	public void setAudiopropCodecEnum(MediaEAudioCoding codec) {
		this.audiopropCodec = codec.getCode();
	}

	/**
	 * Reads the layout code with the shared layout converter.
	 */
	public NetspkEChannelLayout getAudiopropChannellayoutEnum() {
		return layoutBase.convertToEntityAttribute(this.audiopropChannellayout);
	}

	public void setAudiopropChannellayoutEnum(NetspkEChannelLayout layout) {
		this.audiopropChannellayout = layout.getCode();
	}

	/**
	 * Reads the sample format code, which may be null when the format was cleared.
	 */
	public MediaESampleFormat getAudiopropSampleformatEnum() {
		return formatBase.convertToEntityAttribute(this.audiopropSampleformat);
	}

	/**
	 * A null argument clears the format: a payload type may leave it out.
	 */
	public void setAudiopropSampleformatEnum(MediaESampleFormat format) {
		this.audiopropSampleformat = format == null ? null : format.getCode();
	}
}
