// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

/**
 * Codes shared by all modules. Placeholders are positional.
 */
public enum GeneralExceptionCodes implements ExceptionCodes {
    REQUEST_DATA_INVALID("Request data are invalid."),
    CATEGORY_NOT_FOUND("Category [{0}] not found."),
    VALUE_OUT_OF_RANGE("Value [{0}] is out of range <{1}, {2}>."),
    SIP_AUTH_ID_TAKEN("SIP authentication ID [{0}] is already taken."),
    COMMAND_NOT_FOUND("Command [{0}] not found."),
    COMMAND_ERROR("Command [{0}] failed with result type [{1}] and result [{2}]."),
    PORT_INVALID("Port is invalid.");

    private final String message;

    GeneralExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
