// Stands in for the maker's query filter: a test of a JSON object on fields named by JsonPointer or by String.
package org.braledex.util.query;

import java.util.Arrays;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

public final class QueryFilter<F> {

    private final Predicate<JsonValue> test;

    private QueryFilter(Predicate<JsonValue> test) {
        this.test = test;
    }

    public static <F> QueryFilter<F> equalTo(F field, Object value) {
        return new QueryFilter<>(object -> {
            Object actual = valueOf(object, field);
            return actual != null && actual.toString().equals(String.valueOf(value));
        });
    }

    public static <F> QueryFilter<F> present(F field) {
        return new QueryFilter<>(object -> valueOf(object, field) != null);
    }

    @SafeVarargs
    public static <F> QueryFilter<F> and(QueryFilter<F>... filters) {
        return new QueryFilter<>(object -> Arrays.stream(filters).allMatch(filter -> filter.matches(object)));
    }

    public boolean matches(JsonValue object) {
        return test.test(object);
    }

    private static Object valueOf(JsonValue object, Object field) {
        JsonPointer pointer = field instanceof JsonPointer ? (JsonPointer) field : JsonPointer.ptr(field.toString());
        JsonValue value = object.get(pointer);
        return value == null ? null : value.getObject();
    }
}
