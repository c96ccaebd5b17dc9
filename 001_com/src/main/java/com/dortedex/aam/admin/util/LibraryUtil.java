/*
 * Derives a display title from a library file path by string cuts alone, without touching the file
 * system.
 */
package com.dortedex.aam.admin.util;

/**
 * Helpers for files of the audio library.
 */
public final class LibraryUtil {

    private LibraryUtil() {
    }

    /**
     * The title shown for a file without one: its name without folders (/ or \) and without the
     * last extension, e.g. "music\jazz\Take Five.mp3" gives "Take Five". Null stays null.
     */
    public static String getFileTitle(String path) {
        if (path == null) {
            return null;
        }
        // Both separators are searched because a path may use either. When neither occurs, the
        // maximum is -1 and the whole path is kept.
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that begins with its only dot, such as ".mp3", whole. "a.b.mp3"
        // becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
