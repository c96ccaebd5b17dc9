// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One associated entity in a Relation's object graph. The parent's field is found by type: a field of
 * the joined class, or a List of it for ToMany.
 */
public abstract class Join<T> {

    final Class<T> type;
    String alias;
    final List<Join<?>> joins = new ArrayList<>();
    boolean deleteOrphan;

    protected Join(Class<T> type) {
        this.type = type;
    }

    /**
     * The SQL alias that the appended SQL gives this table.
     */
    public Join<T> withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public Join<T> withJoins(Join<?>... joins) {
        this.joins.addAll(Arrays.asList(joins));
        return this;
    }

    /**
     * On save, child rows of the parent that are no longer in the list are deleted (ToMany).
     */
    public Join<T> withDeleteOrphan() {
        this.deleteOrphan = true;
        return this;
    }

    abstract boolean isMany();
}
