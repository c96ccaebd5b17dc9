/*
 * Kinds of library file system events, with directory events kept apart from file events.
 */
package com.dortedex.aam.admin.listener;

/**
 * Kind of a library file system event.
 */
public enum FSEventType {
    CREATE,
    CREATE_DIR,
    MODIFY,
    DELETE,
    DELETE_DIR,
    RENAME,
    RENAME_DIR
}
