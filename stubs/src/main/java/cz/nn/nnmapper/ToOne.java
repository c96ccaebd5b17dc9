// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

/**
 * Single associated object whose key column lives in the child table (fkThere).
 */
public class ToOne<T> extends Join<T> {

    public ToOne(Class<T> type) {
        super(type);
    }

    @Override
    boolean isMany() {
        return false;
    }
}
