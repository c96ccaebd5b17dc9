/*
 * Calls SipMediaService on a fresh SIP server. It checks the defaults a new server gets, that each
 * setter changes only its own part of the media settings, and that bad input is refused with 400
 * while the stored values stay as they were. Database reads through jdbc show the stored codec
 * priority order, and statusOf turns the service's errors into HTTP codes.
 */
package com.dortedex.aam.admin.sip;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpPortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.MediaJson;
import com.dortedex.aam.admin.service.telephony.SipMediaService;

import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Media of a SIP server: RTP mediation, RTP interface and audio codecs, a public call of
 * SipMediaService.
 */
class SipMediaServiceTest extends SipTestBase {

    @Autowired
    private SipMediaService sipMediaService;

    @Test
    void mediaOfServerCanBeReadAndChanged() throws Exception {
        int server = createSipServer("sip-" + unique());
        // A new server starts with FULL_TRANSCODING. setMediaRtp, with only the mediation type
        // set, switches it.
        assertThat(sipMediaService.getMediaRtp(server).getMediationType()).isEqualTo("FULL_TRANSCODING");
        sipMediaService.setMediaRtp(server, mediation("NET_TRANSCODING"));
        assertThat(sipMediaService.getMediaRtp(server).getMediationType()).isEqualTo("NET_TRANSCODING");

        assertThat(sipMediaService.getAudioCodecs(server).getCodecs()).containsExactly("L16_MONO", "G722", "PCMA", "PCMU");
        // The codec order given is kept: the list comes back as set, and the first name gets the
        // highest priority. That is why the payload types read by priority, descending, come out
        // as 8 then 0.
        sipMediaService.setAudioCodecs(server, codecs("PCMA", "PCMU"));
        assertThat(sipMediaService.getAudioCodecs(server).getCodecs()).containsExactly("PCMA", "PCMU");
        assertThat(jdbc.queryForList("select payloadtype from media_rtp_codec where virtaddr = ? order by priority desc",
                Integer.class, server)).containsExactly(8, 0);

        MediaJson media = sipMediaService.getMedia(server);
        assertThat(media.getSrtpMode()).isEqualTo(SwESdpSecurityMode.ENABLE);
        // Only the width of the default UDP range is fixed here: udpTo lies 999 above udpFrom,
        // wherever the range starts.
        assertThat(media.getRtpInterface().getUdpTo() - media.getRtpInterface().getUdpFrom()).isEqualTo(999);

        // Any existing net_interface_addr_type row with type 1 serves as the address; its id is
        // what getMedia later reports as netInterfaceAddrId.
        int streaming = jdbc.queryForObject("select min(id) from net_interface_addr_type where type = 1", Integer.class);
        MediaJson change = new MediaJson();
        change.setRtpInterface(rtpInterface(streaming, 47000, 47099));
        change.setSrtpMode(SwESdpSecurityMode.DISABLE);
        // setMedia, with only the RTP interface and the SRTP mode set, leaves the codecs from
        // setAudioCodecs untouched, as the last assertion shows.
        sipMediaService.setMedia(server, change);
        media = sipMediaService.getMedia(server);
        assertThat(media.getRtpInterface().getNetInterfaceAddrId()).isEqualTo(streaming);
        assertThat(media.getRtpInterface().getUdpFrom()).isEqualTo(47000);
        assertThat(media.getRtpInterface().getUdpTo()).isEqualTo(47099);
        assertThat(media.getSrtpMode()).isEqualTo(SwESdpSecurityMode.DISABLE);
        assertThat(media.getRtpCodecs().getCodecs()).containsExactly("PCMA", "PCMU");
    }

    @Test
    void wrongMediaIsRefused() throws Exception {
        int server = createSipServer("sip-" + unique());
        // An unknown codec name and an empty list both give 400, and afterwards the server still
        // has its four default codecs.
        assertThat(statusOf(() -> sipMediaService.setAudioCodecs(server, codecs("G729")))).isEqualTo(400);
        assertThat(statusOf(() -> sipMediaService.setAudioCodecs(server, codecs()))).isEqualTo(400);
        assertThat(sipMediaService.getAudioCodecs(server).getCodecs()).hasSize(4);

        MediaJson reversed = new MediaJson();
        // udpFrom above udpTo is refused even when no address is given.
        reversed.setRtpInterface(rtpInterface(null, 47099, 47000));
        assertThat(statusOf(() -> sipMediaService.setMedia(server, reversed))).isEqualTo(400);
        MediaJson unknownAddress = new MediaJson();
        // An address id with no row gives 400, not 404.
        unknownAddress.setRtpInterface(rtpInterface(999999999, null, null));
        assertThat(statusOf(() -> sipMediaService.setMedia(server, unknownAddress))).isEqualTo(400);

        // For a server id with no row, getMediaRtp throws NoRecordException rather than an
        // AxisErrorException, so statusOf can't read a code here.
        assertThatThrownBy(() -> sipMediaService.getMediaRtp(999999999)).isInstanceOf(NoRecordException.class);
    }

    private static MediaRtpPortJson mediation(String type) {
        MediaRtpPortJson json = new MediaRtpPortJson();
        json.setMediationType(type);
        return json;
    }

    private static MediaRtpCodecsJson codecs(String... names) {
        MediaRtpCodecsJson json = new MediaRtpCodecsJson();
        json.setCodecs(List.of(names));
        return json;
    }

    /**
     * The given id goes into netInterfaceAddrId. Null fields stay unset, so a request can carry
     * only a range or only an address.
     */
    private static MediaRtpInterfaceJson rtpInterface(Integer addrTypeId, Integer udpFrom, Integer udpTo) {
        MediaRtpInterfaceJson json = new MediaRtpInterfaceJson();
        json.setNetInterfaceAddrId(addrTypeId);
        json.setUdpFrom(udpFrom);
        json.setUdpTo(udpTo);
        return json;
    }
}
