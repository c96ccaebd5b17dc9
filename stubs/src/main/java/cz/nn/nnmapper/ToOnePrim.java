// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

/**
 * Single associated object referenced by a key column of the parent table (fkHere).
 */
public class ToOnePrim<T> extends Join<T> {

    public ToOnePrim(Class<T> type) {
        super(type);
    }

    @Override
    boolean isMany() {
        return false;
    }
}
