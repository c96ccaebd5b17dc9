/*
 * OpenAPI request schema for an audio session: HTTP, RTP or SIP.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(oneOf = {AudioSessionHTTP.class, AudioSessionRTP.class, AudioSessionSIPPost.class})
public class AudioSessionPost {
}
