// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper.exception;

/**
 * A database failure on a write, or a concurrency failure (serialization, deadlock, lock) on any statement.
 */
public class SaveException extends RuntimeException {

    public SaveException(String message, Throwable cause) {
        super(message, cause);
    }
}
