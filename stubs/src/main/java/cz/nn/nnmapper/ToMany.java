// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

/**
 * List of associated objects whose key column lives in the child table (fkThere).
 */
public class ToMany<T> extends Join<T> {

    public ToMany(Class<T> type) {
        super(type);
    }

    @Override
    boolean isMany() {
        return true;
    }
}
