// Stands in for the maker's JSON pointer: a path of tokens into a JSON structure, written as /a/b.
package org.braledex.json;

import java.util.Arrays;
import java.util.Iterator;

public final class JsonPointer implements Iterable<String> {

    private final String[] tokens;

    public JsonPointer(String... tokens) {
        this.tokens = tokens;
    }

    public static JsonPointer ptr(String path) {
        // Splits on every slash and leaves ~0 and ~1 as they are, unlike RFC 6901 pointers, where
        // ~1 stands for a slash within a token.
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return new JsonPointer(trimmed.isEmpty() ? new String[0] : trimmed.split("/"));
    }

    public JsonPointer concat(JsonPointer other) {
        String[] joined = Arrays.copyOf(tokens, tokens.length + other.tokens.length);
        System.arraycopy(other.tokens, 0, joined, tokens.length, other.tokens.length);
        return new JsonPointer(joined);
    }

    public String[] toArray() {
        return tokens.clone();
    }

    public String getValue() {
        return "/" + String.join("/", tokens);
    }

    @Override
    public Iterator<String> iterator() {
        return Arrays.asList(tokens).iterator();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
