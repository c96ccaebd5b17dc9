package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

/**
 * Function of a SIP microphone button.
 */
public enum SipMicFuncType {
    CALL_TO_ZONE,
    TALKBACK,
    PLAY_CLIP,
    SINGLE_FILE
}
