/*
 * Catalogue of library and file error codes, each holding a message template whose numbered
 * placeholders are filled positionally when the error is reported. The getMessage override exposes
 * the template through the shared ExceptionCodes contract.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

public enum LibraryExceptionCodes implements ExceptionCodes {
    /**
     * Two-argument templates expect the path or item first and the library ID second.
     */
    AXIS_AAM_NOTFOUND_LIBRARYFOLDER("Path [{0}] is not a folder in library with ID = [{1}]"),
    AXIS_AAM_ACCESS_FORBIDDEN("Access forbidden to path [{0}] in library with ID = [{1}]"),
    AXIS_AAM_FILE_NOTFOUND("File not found [{0}]"),
    AXIS_AAM_FILE_NOT_FOUND_ID("File with id:[{0}] not found."),
    AXIS_AAM_PLAYLIST_NOT_FOUND_ID("Playlist with id:[{0}] not found."),
    AXIS_AAM_INVALID_PATH_SEQUENCE("Filename contains invalid path sequence [{0}]"),
    AXIS_AAM_UNSUPPORTED_FORMAT("Unsupported format of file: [{0}]. Supported are only formats: [{1}]"),
    AXIS_AAM_COULD_NOT_STORE_WITH_REASON("Could not store file [{0}]. [{1}]"),
    AXIS_AAM_COULD_NOT_STORE("Could not store file [{0}]"),
    AXIS_AAM_COULD_NOT_PROCESS("Could not process file [{0}]."),
    AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS("Could not process file [{0}]. [{1}]"),
    AXIS_AAM_FOUND_MORE_ITEMS("Found more items for file [{0}]"),
    /**
     * The range 1..10 is stated only in the message text; this enum does not enforce it.
     */
    AXIS_AAM_SEARCH_DEPTH("Search depth should coerce in 1..10, but it is [{0}]"),
    AXIS_AAM_PATH_NOT_DIR("Path [{0}] is not a directory"),
    AXIS_AAM_DIR_TRAVERSAL("Directory traversal attempt detected in file path: [{0}]"),
    AXIS_AAM_BAD_URL("Bad URL. Library ID = [{0}]"),
    AXIS_AAM_URL_NOT_FOUND_IN_LIBRARY("URL with libItemId [{0}] not found in library [{1}]");

    /**
     * Holds the raw template with its placeholders unfilled.
     */
    private final String message;
    
    LibraryExceptionCodes(String message) {
        this.message = message;
    }
    
    @Override
    public String getMessage() {
        return message;
    }
}
