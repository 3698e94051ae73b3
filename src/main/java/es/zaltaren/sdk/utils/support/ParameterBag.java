package es.zaltaren.sdk.utils.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only named options of a call, such as "force_download" or "server_first".
 */
public final class ParameterBag {

    public static final ParameterBag EMPTY = new ParameterBag(null);

    private final Map<String, Object> values;

    /**
     * @param values the options; null gives an empty bag.
     */
    public ParameterBag(Map<String, Object> values) {
        this.values = values == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(values));
    }

    /**
     * @return the value under the key, or null when it is absent or of another type.
     */
    public <T> T get(Class<T> type, String key) {
        return get(type, key, null);
    }

    /**
     * @return the value under the key, or the fallback when it is absent or of another type.
     */
    public <T> T get(Class<T> type, String key, T fallback) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    public Map<String, Object> toMap() {
        return values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public ParameterBag build() {
            return new ParameterBag(values);
        }
    }
}
