// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

/**
 * Reason of one error entry in an {@link AxisErrorResponse}.
 */
public enum ReasonType {
    INVALID_DATA,
    NOT_UNIQUE,
    CONFLICT
}
