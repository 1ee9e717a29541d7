// Stands in for the maker's action response: the JSON content of an answer.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class ActionResponse {

    private final JsonValue content;

    public ActionResponse(JsonValue content) {
        this.content = content;
    }

    public JsonValue getJsonContent() {
        return content;
    }
}
