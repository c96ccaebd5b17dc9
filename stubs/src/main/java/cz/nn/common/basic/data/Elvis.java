// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.basic.data;

import java.util.function.Function;

/**
 * Null-safe chains of getters.
 */
public final class Elvis {

    private Elvis() {
    }

    /**
     * f2(f1(root)), or null as soon as one step gives null.
     */
    public static <A, B, C> C elvis(A root, Function<? super A, ? extends B> f1, Function<? super B, ? extends C> f2) {
        if (root == null) {
            return null;
        }
        B b = f1.apply(root);
        return b == null ? null : f2.apply(b);
    }
}
