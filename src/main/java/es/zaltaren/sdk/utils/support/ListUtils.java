package es.zaltaren.sdk.utils.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Null-safe copies of collections: a null source gives an empty copy.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * @return a new modifiable list with the elements of the collection.
     */
    public static <T> Collection<T> copy(Collection<T> collection) {
        return collection == null ? new ArrayList<T>() : new ArrayList<>(collection);
    }

    /**
     * @return an unmodifiable copy of the list.
     */
    public static <T> List<T> copyOf(List<T> list) {
        return list == null ? Collections.<T>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * @return an unmodifiable, Serializable copy of the map.
     */
    public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        return map == null ? Collections.<K, V>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(map));
    }
}
