package com.dortedex.aam.admin.operationalapi.audiosessions;

/**
 * An audio session that the server feeds through a web endpoint (HTTP upload or web socket).
 */
public interface AudioSessionWebEndpoint {

    /**
     * Holdup time in ms of the pre-buffered audio.
     */
    Integer getHoldup();
}
