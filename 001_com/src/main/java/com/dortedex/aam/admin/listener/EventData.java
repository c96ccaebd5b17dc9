package com.dortedex.aam.admin.listener;

import java.nio.file.Path;
import java.util.List;

/**
 * A file system event of a library folder.
 *
 * @param timestamp time of the event in milliseconds since the epoch
 * @param path      the file or folder; for a rename the old path and then the new one
 */
public record EventData(long timestamp, List<Path> path) {
}
