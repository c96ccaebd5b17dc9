/*
 * Builds one ZIP archive from a list of files and folders, each mapped to its own name inside the
 * archive. dirsToZip walks the sources in list order and passes every regular file to addFile,
 * which writes one entry. The archive is complete only once the try block has closed the streams.
 */
package com.dortedex.aam.admin.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Packs files and folders into a ZIP file.
 */
@Slf4j
public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * A file or folder to pack and its name in the ZIP file.
     *
     * @param src file or folder
     * @param dst entry name of a file, or folder name in the ZIP file for the content of a folder
     */
    public record SrcDst(File src, String dst) {
    }

    /**
     * Writes the ZIP file. Folders are packed with all their files and sub-folders; sources that
     * do not exist are skipped.
     */
    public static void dirsToZip(List<SrcDst> dirs, Path zipFile) throws IOException {
        // newOutputStream creates or truncates zipFile; the resources close in reverse order, so
        // the ZIP stream writes its directory before out closes.
        try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (SrcDst dir : dirs) {
                if (dir.src() == null || !dir.src().exists()) {
                    log.info("Skipping missing {} for the ZIP file", dir.src());
                    continue;
                }
                Path src = dir.src().toPath();
                if (Files.isDirectory(src)) {
                    try (Stream<Path> paths = Files.walk(src)) {
                        for (Path path : (Iterable<Path>) paths::iterator) {
                            if (Files.isRegularFile(path)) {
                                // Entry names use forward slashes on every platform: a folder with
                                // the file a/b.txt and dst "x" gives the entry x/a/b.txt. Empty
                                // folders produce no entry.
                                String relative = src.relativize(path).toString().replace(File.separatorChar, '/');
                                addFile(zip, path, dir.dst() + "/" + relative);
                            }
                        }
                    }
                } else {
                    addFile(zip, src, dir.dst());
                }
            }
        }
    }

    private static void addFile(ZipOutputStream zip, Path file, String name) throws IOException {
        // ZipOutputStream throws a ZipException on a repeated entry name, so two sources mapped to
        // the same name abort the archive.
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file, zip);
        zip.closeEntry();
    }
}
