/*
 * Empty type; its schema annotation documents a session body as one of the listed subclasses.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(oneOf = {AudioSessionHTTP.class, AudioSessionRTP.class, AudioSessionSIP.class})
public class AudioSession {

}
