/*
 * Reads and writes the media settings of a SIP server identified by its ID: the RTP mediation mode
 * kept as bit flags on its RTP port record, the RTP interface, the audio codec list and the SRTP
 * mode stored in the SIP stack configuration. Interface work is handed to
 * VirtualPortInterfaceService and codec work to SipIntermediateService, with codecs always limited
 * to SUPPORTED_AAM_AUDIO_CODECS. getMedia and setMedia bundle the interface, codecs and SRTP mode
 * into one MediaJson, while the other methods handle single parts. Methods run in read-only
 * transactions by default; each setter, and getMedia, opens a writable transaction and is retried
 * on SaveException with attempts and delay taken from configuration.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpPortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.MediaJson;
import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.db.model.sub.SipStackCfg;
import com.dortedex.aam.admin.error.ServerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpCodecDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao2;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.common.basic.enums.EnumAdapter;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.MediaBRtpPortFlags;
import cz.nn.netspeaker.common.gen.enums.SdpERtpCodec;
import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;
import cz.nn.nnmapper.exception.SaveException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@Slf4j
public class SipMediaServiceImpl implements SipMediaService {

	/** List of SIP media manageable by the service */
	public static final List<String> SUPPORTED_AAM_AUDIO_CODECS = List.of("PCMU", "PCMA", "G722", "L16_MONO");

	/** Default payload types for supported SIP media */
	public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();

	static {
		// Keys match the names in SUPPORTED_AAM_AUDIO_CODECS, so each supported codec has a
		// default entry.
		CODECS_TO_DEFAULT_PT.put("PCMU", 0);
		CODECS_TO_DEFAULT_PT.put("PCMA", 8);
		CODECS_TO_DEFAULT_PT.put("G722", 9);
		CODECS_TO_DEFAULT_PT.put("L16_MONO", 11);
	}

	private final MediaRtpPortDao mediaRtpPortDao;
	private final SipStackCfgDao sipStackCfgDao;
	private final VirtualPortInterfaceService virtualPortInterfaceService;
	private final PsVirtAddrDao2 psVirtAddrDao;
	private final MediaRtpCodecDao mediaRtpCodecDao;
	private final SipIntermediateService sipIntermediateService;

	public SipMediaServiceImpl(final MediaRtpPortDao mediaRtpPortDao, final SipStackCfgDao sipStackCfgDao,
							   final VirtualPortInterfaceService virtualPortInterfaceService, final PsVirtAddrDao2 psVirtAddrDao,
							   final MediaRtpCodecDao mediaRtpCodecDao, final SipIntermediateService sipIntermediateService) {
		this.mediaRtpPortDao = mediaRtpPortDao;
		this.sipStackCfgDao = sipStackCfgDao;
		this.virtualPortInterfaceService = virtualPortInterfaceService;
		this.psVirtAddrDao = psVirtAddrDao;
		this.mediaRtpCodecDao = mediaRtpCodecDao;
		this.sipIntermediateService = sipIntermediateService;
	}

	@Override
	public MediaRtpPortJson getMediaRtp(final int serverId) {
		log.info("Getting Media RTP of SIP server with ID={}.", serverId);
		final MediaRtpPort mediaRtpPort = mediaRtpPortDao.getMediaRtpPort(serverId);
		final MediaRtpPortJson mediaRtpPortJson = new MediaRtpPortJson();

		// Tests run in order of precedence: setMediaRtp always adds SYMM_SEND next to the chosen
		// mode, so a stored FULL_TRANSCODING | SYMM_SEND must report FULL_TRANSCODING, and
		// SYMM_SEND is reported only when neither transcoding bit is set.
		if ((mediaRtpPort.getFlags() & MediaBRtpPortFlags.FULL_TRANSCODING.getCode()) > 0) {
			mediaRtpPortJson.setMediationType(MediaBRtpPortFlags.FULL_TRANSCODING.name());
		} else if ((mediaRtpPort.getFlags() & MediaBRtpPortFlags.NET_TRANSCODING.getCode()) > 0) {
			mediaRtpPortJson.setMediationType(MediaBRtpPortFlags.NET_TRANSCODING.name());
		} else if ((mediaRtpPort.getFlags() & MediaBRtpPortFlags.SYMM_SEND.getCode()) > 0) {
			mediaRtpPortJson.setMediationType(MediaBRtpPortFlags.SYMM_SEND.name());
		} else {
			// None of the three mode bits is set, for example flags of 0; the raw flags go into
			// the error, which is reported as HTTP 500.
			throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.FLAG_UNKNOWN,
					HttpStatus.INTERNAL_SERVER_ERROR.value(), mediaRtpPort.getFlags()));
		}

		log.info("Media RTP: {}", mediaRtpPortJson);
		return mediaRtpPortJson;
	}

	@Override
	@Transactional
	@Retryable(value = SaveException.class,
			maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
			backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
			listeners = "retryLogger")
	public void setMediaRtp(final int serverId, final MediaRtpPortJson mediaRtpPortJson) {
		log.info("Setting Media RTP of SIP server with ID={} using parameters: {}", serverId, mediaRtpPortJson);
		// Rejects a missing mode before anything is loaded, so a bad request never touches the
		// stored port.
		Validate.notNull(mediaRtpPortJson.getMediationType(), "mediationType");

		final MediaRtpPort mediaRtpPort = mediaRtpPortDao.getMediaRtpPort(serverId);
		// assign new value to all flags indicating mutually exclusive settings MediaBRtpPortFlags
		int mask = EnumAdapter.code("MediaBRtpPortFlags", mediaRtpPortJson.getMediationType());
		// Replaces the whole flag word, so any other bits set before are dropped; choosing
		// SYMM_SEND stores SYMM_SEND alone, choosing NET_TRANSCODING stores NET_TRANSCODING |
		// SYMM_SEND, which getMediaRtp reads back as NET_TRANSCODING.
		mediaRtpPort.setFlags(MediaBRtpPortFlags.SYMM_SEND.getCode() | mask);

		// A SaveException here makes the whole method run again, reloading the port before
		// writing.
		mediaRtpPortDao.saveRtpPort(mediaRtpPort);
		log.info("Media RTP set to: {}", mediaRtpPort);
	}

	@Override
	@Transactional
	@Retryable(value = SaveException.class,
			maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
			backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
			listeners = "retryLogger")
	public MediaJson getMedia(final int serverId) {
		// The stack configuration is needed only for its stored SRTP mode code.
		final SipStackCfg sipStackCfg = sipStackCfgDao.load(serverId);
		final MediaJson mediaJson = new MediaJson();

		final MediaRtpInterfaceJson mediaRtpInterfaceJson;
		mediaRtpInterfaceJson = virtualPortInterfaceService.getRtpInterface(serverId);

		// Goes through getAudioCodecs so the bundled view uses the same SUPPORTED_AAM_AUDIO_CODECS
		// filter as the single-part getter.
		final MediaRtpCodecsJson mediaRtpCodecsJson = this.getAudioCodecs(serverId);

		mediaJson.setRtpInterface(mediaRtpInterfaceJson);
		mediaJson.setRtpCodecs(mediaRtpCodecsJson);
		// The stored numeric code is turned back into its SwESdpSecurityMode constant, the reverse
		// of setMedia.
		mediaJson.setSrtpMode(EnumAUtil.getEnum(SwESdpSecurityMode.class, sipStackCfg.getSdpSrtpmode()));
		return mediaJson;
	}

	@Override
	@Transactional
	@Retryable(value = SaveException.class,
			maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
			backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
			listeners = "retryLogger")
	public void setMedia(final int serverId, final MediaJson mediaJson) {
		// Partial update: each null section leaves that setting untouched, so a body carrying only
		// srtpMode changes nothing else; a retry after SaveException repeats every non-null step.
		if (mediaJson.getRtpInterface() != null) {
			virtualPortInterfaceService.setRtpInterface(serverId, mediaJson.getRtpInterface());
		}
		if (mediaJson.getRtpCodecs() != null) {
			// Uses the same codec list as setAudioCodecs, so both write paths accept the same
			// codecs.
			sipIntermediateService.setCodecs(serverId, mediaJson.getRtpCodecs(), SUPPORTED_AAM_AUDIO_CODECS);
		}
		if (mediaJson.getSrtpMode() != null) {
			final SipStackCfg sipStackCfg = sipStackCfgDao.load(serverId);
			// Stores the mode's numeric code into the loaded configuration, which is then saved
			// back whole.
			sipStackCfg.setSdpSrtpmode(mediaJson.getSrtpMode().getCode());
			sipStackCfgDao.save(sipStackCfg);
		}
	}

	@Override
	public MediaRtpCodecsJson getAudioCodecs(final int serverId) {
		// SipIntermediateService receives the supported list so only those codecs are returned.
		final MediaRtpCodecsJson result = sipIntermediateService.getCodecs(serverId, SUPPORTED_AAM_AUDIO_CODECS);
		log.info("Audio codecs of SIP server with ID={}: {}", serverId, result);

		return result;
	}

	@Override
	@Transactional
	@Retryable(value = SaveException.class,
			maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
			backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
			listeners = "retryLogger")
	public void setAudioCodecs(final int serverId, final MediaRtpCodecsJson audioCodecs) {
		// Only codecs named in SUPPORTED_AAM_AUDIO_CODECS are passed on as the allowed set.
		sipIntermediateService.setCodecs(serverId, audioCodecs, SUPPORTED_AAM_AUDIO_CODECS);

		log.info("Audio codecs set to SIP server with ID={}: {}", serverId, audioCodecs);
	}

	/**
	 * Linear search over SdpERtpCodec constants returning the first one whose numeric code
	 * matches; no match throws CODEC_DOES_NOT_EXIST carrying the code, reported as HTTP 500.
	 */
	private SdpERtpCodec findCodecByCodeInEnum(int code) {
		SdpERtpCodec[] values = SdpERtpCodec.values();

		for (SdpERtpCodec sdpERtpCodec : values) {
			if(sdpERtpCodec.getCode() == code) {
				return sdpERtpCodec;
			}
		}

		throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CODEC_DOES_NOT_EXIST,
				HttpStatus.INTERNAL_SERVER_ERROR.value(), code));
	}
}
