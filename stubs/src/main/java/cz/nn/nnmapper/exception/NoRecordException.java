// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper.exception;

/**
 * No row where one was required.
 */
public class NoRecordException extends RuntimeException {

    public NoRecordException(String message) {
        super(message);
    }
}
