/*
 * Wraps a page of results in a ResponseEntity whose headers carry the paging figures, so clients
 * read totals from headers rather than from the body. Both public overloads build their headers
 * through paginationHeaders; the first also copies the HATEOAS links into a Link header and
 * returns the page itself, while the second lets the caller pick any list as the body.
 */
package com.dortedex.aam.admin.publicapi;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Builds list responses that carry the paging data as headers: Pagination-Count (total items),
 * Pagination-Page (current page), Pagination-Limit (page size) and, when links are known, Link.
 */
public class ResponseHandler<T> {

    /**
     * Body is the page; the Link header lists the first, prev, self, next and last links of the
     * page model.
     */
    public ResponseEntity<Page<T>> addPaginationHeaders(HttpStatus status, Pageable pageable, Page<T> page, PagedModel<T> pagedModel) {
        HttpHeaders headers = paginationHeaders(pageable, page);
        // A missing model, or one with no links, adds no Link header at all rather than an empty
        // one; the whole link set goes into a single header value in its string form.
        if (pagedModel != null && !pagedModel.getLinks().isEmpty()) {
            headers.add(HttpHeaders.LINK, pagedModel.getLinks().toString());
        }
        return new ResponseEntity<>(page, headers, status);
    }

    /**
     * Body is the given list, usually the content of the page.
     */
    public ResponseEntity<List<T>> addPaginationHeaders(HttpStatus status, List<T> body, Pageable pageable, Page<T> page) {
        return new ResponseEntity<>(body, paginationHeaders(pageable, page), status);
    }

    private HttpHeaders paginationHeaders(Pageable pageable, Page<T> page) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Pagination-Count", String.valueOf(page.getTotalElements()));
        // Spring Data page numbers are zero-based, so the first page is reported as 0.
        headers.add("Pagination-Page", String.valueOf(page.getNumber()));
        // An unpaged request has no page size of its own, so the size the page reports is used;
        // for a paged request of size 20 the header reads 20 even when the last page holds fewer
        // items.
        headers.add("Pagination-Limit", String.valueOf(pageable.isPaged() ? pageable.getPageSize() : page.getSize()));
        return headers;
    }
}
