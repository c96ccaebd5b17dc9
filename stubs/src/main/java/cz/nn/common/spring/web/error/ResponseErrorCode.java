// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

/**
 * Kind of an {@link ErrorResponse}.
 */
public enum ResponseErrorCode {
    ERROR
}
