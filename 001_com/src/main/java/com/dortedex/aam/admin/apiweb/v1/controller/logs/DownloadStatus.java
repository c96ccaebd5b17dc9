/*
 * Marks a log download as in progress or ready on the report topic.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.logs;

/**
 * Progress of a log download, sent on the report topic.
 */
public enum DownloadStatus {
    IN_PROGRESS,
    READY
}
