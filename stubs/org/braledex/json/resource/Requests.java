// Stands in for the maker's request factory.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class Requests {

    private Requests() {
    }

    public static ReadRequest newReadRequest(ResourcePath resourcePath) {
        return new ReadRequest(resourcePath);
    }

    public static QueryRequest newQueryRequest(ResourcePath resourcePath) {
        return new QueryRequest(resourcePath);
    }

    public static CreateRequest newCreateRequest(ResourcePath resourcePath, JsonValue content) {
        return new CreateRequest(resourcePath, content);
    }

    public static UpdateRequest newUpdateRequest(ResourcePath resourcePath, JsonValue content) {
        return new UpdateRequest(resourcePath, content);
    }

    public static PatchRequest newPatchRequest(ResourcePath resourcePath, PatchOperation... operations) {
        return new PatchRequest(resourcePath, operations);
    }

    public static ActionRequest newActionRequest(ResourcePath resourcePath, String action) {
        return new ActionRequest(resourcePath, action);
    }
}
