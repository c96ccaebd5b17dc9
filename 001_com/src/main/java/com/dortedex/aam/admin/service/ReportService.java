/*
 * Has a single method that returns the whole report as one String.
 */
package com.dortedex.aam.admin.service;

/**
 * Diagnostics report of the server, as plain text.
 */
public interface ReportService {

    String getReport();
}
