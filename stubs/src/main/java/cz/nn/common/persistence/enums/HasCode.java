// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.persistence.enums;

/**
 * An enum stored in the database as its int code.
 */
public interface HasCode {

    int getCode();
}
