/*
 * Wraps a single DownloadStatus value in a bean with getters, setters, and both empty and full
 * constructors.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.logs;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DownloadStatusJson {
    private DownloadStatus status;
}
