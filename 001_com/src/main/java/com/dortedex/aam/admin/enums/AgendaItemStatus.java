/*
 * Lists the states an agenda item can take, from READY through DONE.
 */
package com.dortedex.aam.admin.enums;

public enum AgendaItemStatus {
    READY,
    PLAYING,
    STOPPED,
    PLANNED,
    DISABLED,
    ERROR,
    PROCESSING,
    DONE
    }
