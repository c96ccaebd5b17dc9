// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

/**
 * IDENTITY: the database generates the key on insert, save writes it back. PASSED: the caller sets it.
 */
public enum IdType {
    IDENTITY,
    PASSED
}
