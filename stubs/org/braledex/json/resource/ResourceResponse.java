// Stands in for the maker's resource response: the JSON content of an answer.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class ResourceResponse {

    private final JsonValue content;

    public ResourceResponse(JsonValue content) {
        this.content = content;
    }

    public JsonValue getContent() {
        return content;
    }
}
