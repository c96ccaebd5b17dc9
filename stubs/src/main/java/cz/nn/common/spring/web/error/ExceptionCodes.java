// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

/**
 * An error code with a {@link java.text.MessageFormat} template; implemented by enums.
 */
public interface ExceptionCodes {

    /**
     * The message template, placeholders {0}, {1} unfilled.
     */
    String getMessage();

    /**
     * Supplied by every enum.
     */
    String name();

    /**
     * The key sent to clients as messageKey: the constant's name.
     */
    default String getKey() {
        return name();
    }
}
