/*
 * Serves a diagnostics report as plain text at /webapi/v1/report, handing all of the report
 * generation to ReportService on each GET.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.report;

import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

import com.dortedex.aam.admin.service.ReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Report")
@RestController
@RequestMapping(value = "/webapi/v1/report")
public class ReportController {

    final ReportService reportService;

    public ReportController(ReportService reportService) {
        this.reportService = reportService;
    }

    /**
     * The returned String is written as the response body with a text/plain content type. Nothing
     * is cached here, so each request asks the service for a new report.
     */
    @GetMapping(produces = TEXT_PLAIN_VALUE)
    @Operation(summary = "Download report", description = "A GET request to generate and download full diagnostics report.")
    public String getReport() { return reportService.getReport(); }
}
