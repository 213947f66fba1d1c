package com.veltedor.MyAppAPI.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query helpers over lists. A null list counts as empty; results are new lists, and the source is
 * never changed.
 */
public class CollectionUtilities {

    public interface Predicate<T> {
        boolean evaluate(T object);
    }

    public interface TransformPredicate<T, R> {
        R transform(T object);
    }

    /**
     * Gives the keys an element is grouped under; it may give several, or none.
     */
    public interface GroupByKeyListPredicate<K, T> {
        List<K> getKeyList(T object);
    }

    public interface CopyPredicate<T> {
        T copy(T object);
    }

    /**
     * The elements the predicate accepts, in their original order.
     */
    public static <T> List<T> where(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (predicate.evaluate(item))
                    result.add(item);
            }
        }
        return result;
    }

    public static <T> boolean any(List<T> list, Predicate<T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.evaluate(item))
                    return true;
            }
        }
        return false;
    }

    /**
     * The first element the predicate accepts, or null when none does.
     */
    public static <T> T first(List<T> list, Predicate<T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.evaluate(item))
                    return item;
            }
        }
        return null;
    }

    public static <T> int count(List<T> list, Predicate<T> predicate) {
        return where(list, predicate).size();
    }

    /**
     * One transformed value per element, in order; null values are kept.
     */
    public static <T, R> List<R> transform(List<T> list, TransformPredicate<T, R> predicate) {
        List<R> result = new ArrayList<>();
        if (list != null) {
            for (T item : list)
                result.add(predicate.transform(item));
        }
        return result;
    }

    /**
     * Groups the elements under every key their predicate gives, keeping the list order within a
     * group. An element is listed once per key even if its predicate gives that key twice.
     */
    public static <K, T> Map<K, List<T>> groupByList(List<T> list, GroupByKeyListPredicate<K, T> predicate) {
        Map<K, List<T>> result = new HashMap<>();
        if (list != null) {
            for (T item : list) {
                for (K key : predicate.getKeyList(item)) {
                    List<T> group = result.get(key);
                    if (group == null) {
                        group = new ArrayList<>();
                        result.put(key, group);
                    }
                    if (!group.contains(item))
                        group.add(item);
                }
            }
        }
        return result;
    }

    /**
     * A new list holding a copy of each element, made by the predicate.
     */
    public static <T> List<T> clone(List<T> list, CopyPredicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list)
                result.add(predicate.copy(item));
        }
        return result;
    }
}
