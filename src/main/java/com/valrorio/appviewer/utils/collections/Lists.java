/*
 * Small list helpers: a typed ArrayList factory and filtering by a predicate.
 */
package com.valrorio.appviewer.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Lists {

    public interface IPredicate<T> {
        boolean apply(T item);
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<>();
    }

    /** The items for which the predicate holds, in order. */
    public static <T> List<T> filter(Collection<T> items, IPredicate<T> predicate) {
        // Always a new list, never the input. An empty collection gives an empty list, and the
        // predicate runs once per item.
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) result.add(item);
        }
        return result;
    }
}
