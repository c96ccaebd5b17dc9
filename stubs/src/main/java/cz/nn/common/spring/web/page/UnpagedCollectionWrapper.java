// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * Response envelope of a whole list: {"data": {"items": [...], "totalItems": n}}.
 */
@Getter
public class UnpagedCollectionWrapper<T> {

    private final Data<T> data;

    public UnpagedCollectionWrapper(Collection<? extends T> items) {
        this.data = new Data<>(items == null ? new ArrayList<>() : new ArrayList<>(items));
    }

    /**
     * The items and their count.
     */
    @Getter
    public static class Data<T> {
        private final List<T> items;
        private final long totalItems;

        Data(List<T> items) {
            this.items = items;
            this.totalItems = items.size();
        }
    }
}
