// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.page;

import java.util.List;

import lombok.Getter;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;

/**
 * Response envelope of one page: {"data": {"items": [...], "totalItems", "pageIndex",
 * "itemsPerPage", "totalPages"}}; pageIndex counts from 0 like Spring's Pageable.
 */
@Getter
public class PagedListWrapper<T> {

    private final Data<T> data;

    public PagedListWrapper(Page<T> page) {
        this.data = new Data<>(page);
    }

    /**
     * The whole list as the only page.
     */
    public PagedListWrapper(List<T> items) {
        this(new PageImpl<>(items));
    }

    /**
     * The page content and its position.
     */
    @Getter
    public static class Data<T> {
        private final List<T> items;
        private final long totalItems;
        private final int pageIndex;
        private final int itemsPerPage;
        private final int totalPages;

        Data(Page<T> page) {
            this.items = page.getContent();
            this.totalItems = page.getTotalElements();
            this.pageIndex = page.getNumber();
            this.itemsPerPage = page.getSize();
            this.totalPages = page.getTotalPages();
        }
    }
}
