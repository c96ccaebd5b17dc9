/*
 * Starts powershell.exe with the script as its -Command argument, prefixed by UTF8_OUTPUT. It
 * hands standard output to the caller's reader function and then waits for the exit code. Standard
 * error goes to a temporary file rather than a pipe, so error output cannot fill a buffer and
 * stall the process while standard output is read. That file is read only on a non-zero exit and
 * is deleted in every case.
 */
package com.dortedex.aam.admin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

/**
 * Runs Windows PowerShell ({@code powershell.exe}) scripts. Where PowerShell is not installed,
 * starting it fails with an IOException.
 */
public class PowershellUtil {

    /**
     * Makes PowerShell write its output in UTF-8, which is how it is read here.
     */
    private static final String UTF8_OUTPUT = "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; ";

    private PowershellUtil() {
    }

    /**
     * Runs the script and passes its standard output to the reader function.
     *
     * @throws IOException when PowerShell cannot be started, is interrupted or exits with an error
     */
    public static <T> List<T> runPowershellScript(Function<BufferedReader, List<T>> readerFunction, String script) throws IOException {
        // Created before the try, so when creation fails there is no file to delete.
        File errorFile = File.createTempFile("powershell", ".err");
        try {
            ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", UTF8_OUTPUT + script);
            builder.redirectError(errorFile);
            Process process = builder.start();
            // PowerShell reads no input; closing it keeps it from waiting for one
            process.getOutputStream().close();

            List<T> result;
            // Standard output is read before waitFor, so it is drained while PowerShell is still
            // running.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                result = readerFunction.apply(reader);
            }

            // When the exit code is not 0, whatever the reader function returned is discarded and
            // an IOException is thrown.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("PowerShell exited with code " + exitCode + ": "
                        + Files.readString(errorFile.toPath(), StandardCharsets.UTF_8).trim());
            }
            return result;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for PowerShell", e);
        } finally {
            // Runs after both success and failure. If the delete fails, its IOException reaches
            // the caller.
            Files.deleteIfExists(errorFile.toPath());
        }
    }
}
