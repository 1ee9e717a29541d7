// Stands in for the maker's JsonValue: a null, String, Number, Boolean, Map or List with its pointer from the root.
package org.braledex.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class JsonValue implements Iterable<JsonValue> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object object;
    private final JsonPointer pointer;

    private JsonValue(Object object, JsonPointer pointer) {
        this.object = object;
        this.pointer = pointer;
    }

    public static JsonValue json(Object object) {
        return new JsonValue(unwrap(object), new JsonPointer());
    }

    public static List<Object> array(Object... values) {
        return Arrays.stream(values).map(JsonValue::unwrap).collect(Collectors.toCollection(ArrayList::new));
    }

    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        Arrays.stream(fields).forEach(field -> map.put(field.getKey(), field.getValue()));
        return map;
    }

    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, unwrap(value));
    }

    private static Object unwrap(Object value) {
        return value instanceof JsonValue ? ((JsonValue) value).object : value;
    }

    public JsonValue get(String key) {
        Object child = !isDefined(key) ? null
                : isMap() ? asMap().get(key) : ((List<?>) object).get(Integer.parseInt(key));
        return new JsonValue(child, pointer.concat(new JsonPointer(key)));
    }

    public JsonValue get(int index) {
        return get(String.valueOf(index));
    }

    public JsonValue get(JsonPointer path) {
        JsonValue node = this;
        for (String token : path) {
            if (!node.isDefined(token)) {
                return null;
            }
            node = node.get(token);
        }
        return node;
    }

    public boolean isDefined(String key) {
        if (isMap()) {
            return asMap().containsKey(key);
        }
        return object instanceof List && key.matches("\\d+") && Integer.parseInt(key) < size();
    }

    public void put(String key, Object value) {
        asMap().put(key, unwrap(value));
    }

    @SuppressWarnings("unchecked")
    public void add(Object value) {
        ((List<Object>) object).add(unwrap(value));
    }

    public void remove(String key) {
        if (isMap()) {
            asMap().remove(key);
        }
    }

    public JsonValue putPermissive(JsonPointer path, Object value) {
        String[] tokens = path.toArray();
        JsonValue node = this;
        for (int i = 0; i < tokens.length - 1; i++) {
            if (node.get(tokens[i]).getObject() == null) {
                node.put(tokens[i], "-".equals(tokens[i + 1]) ? new ArrayList<>() : new LinkedHashMap<>());
            }
            node = node.get(tokens[i]);
        }
        if ("-".equals(tokens[tokens.length - 1])) {
            node.add(value);
        } else {
            node.put(tokens[tokens.length - 1], value);
        }
        return this;
    }

    public Set<String> keys() {
        return isMap() ? asMap().keySet() : Collections.emptySet();
    }

    public Stream<JsonValue> stream() {
        return isMap() ? keys().stream().map(this::get) : IntStream.range(0, size()).mapToObj(this::get);
    }

    @Override
    public Iterator<JsonValue> iterator() {
        return stream().iterator();
    }

    public int size() {
        return isMap() ? asMap().size() : object instanceof List ? ((List<?>) object).size() : 0;
    }

    public boolean isMap() {
        return object instanceof Map;
    }

    public boolean isNotNull() {
        return object != null;
    }

    public JsonValue copy() {
        return new JsonValue(deepCopy(object), pointer);
    }

    private static Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, child) -> map.put((String) key, deepCopy(child)));
            return map;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(JsonValue::deepCopy).collect(Collectors.toList());
        }
        return value;
    }

    public JsonValue defaultTo(Object value) {
        return object == null ? new JsonValue(unwrap(value), pointer) : this;
    }

    /**
     * A non-string value fails with ClassCastException here, while the library throws
     * JsonValueException.
     */
    public String asString() {
        return (String) object;
    }

    public Double asDouble() {
        // A null value throws NullPointerException here, where the library gives null.
        return ((Number) object).doubleValue();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return (Map<String, Object>) object;
    }

    public <T> List<T> asList(Class<T> type) {
        return ((List<?>) object).stream().map(type::cast).collect(Collectors.toList());
    }

    public Object getObject() {
        return object;
    }

    public JsonPointer getPointer() {
        return pointer;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return String.valueOf(object);
        }
    }
}
