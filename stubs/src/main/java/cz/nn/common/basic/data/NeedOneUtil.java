// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.basic.data;

import java.util.List;
import java.util.Optional;

/**
 * Picks the one element of a query result.
 */
public final class NeedOneUtil {

    private NeedOneUtil() {
    }

    /**
     * The only element, or null for an empty (or null) list; more elements throw
     * IllegalStateException.
     */
    public static <T> T getJustOne(List<T> list, Class<T> type) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (list.size() > 1) {
            throw new IllegalStateException("Expected at most one " + type.getSimpleName() + " but found " + list.size());
        }
        return list.get(0);
    }

    /**
     * Like {@link #getJustOne}, as an Optional.
     */
    public static <T> Optional<T> getOneOpt(List<T> list, Class<T> type) {
        return Optional.ofNullable(getJustOne(list, type));
    }
}
