// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.page;

import lombok.Getter;

/**
 * Response envelope of one object: {"data": {...}}.
 */
@Getter
public class SingleWrapper<T> {

    private final T data;

    public SingleWrapper(T data) {
        this.data = data;
    }
}
