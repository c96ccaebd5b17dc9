/*
 * Turns source objects into new target objects. Each target is created with its no-argument
 * constructor and then filled by a caller-supplied BiConsumer. convertList applies the same
 * function to every item.
 */
package com.dortedex.aam.admin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Conversions of collections with a filler that copies a source object into a new target object.
 */
public final class CollUtil {

    private CollUtil() {
    }

    /**
     * Creates one target per source item (no-arg constructor of targetClass) and fills it. A null
     * collection gives an empty list.
     */
    public static <S, T> List<T> convertList(Collection<S> source, BiConsumer<S, T> filler, Class<T> targetClass) {
        // The result is always a new list, empty for a null source, so callers never get null
        // back.
        List<T> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        // The function is built once and reused for every item, and the result keeps the source's
        // iteration order; null items are passed to the filler as they are.
        Function<S, T> function = toFunction(filler, targetClass);
        for (S item : source) {
            result.add(function.apply(item));
        }
        return result;
    }

    /**
     * A function that creates a new target (no-arg constructor of targetClass) and fills it from
     * its argument.
     */
    public static <S, T> Function<S, T> toFunction(BiConsumer<S, T> filler, Class<T> targetClass) {
        // Reflection runs on every call, so each result is a new target, and a class without a
        // usable no-argument constructor fails only when the function is applied, not when it is
        // built.
        return source -> {
            T target;
            try {
                target = targetClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as a missing constructor or an abstract class,
                // becomes an unchecked IllegalStateException that carries the cause.
                throw new IllegalStateException("Cannot create " + targetClass.getName(), e);
            }
            filler.accept(source, target);
            return target;
        };
    }
}
