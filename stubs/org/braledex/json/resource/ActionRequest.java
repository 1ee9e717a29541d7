// Stands in for the maker's action request: a named action on the resource at a path, with content.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class ActionRequest extends Request<ActionRequest> {

    private final String action;

    ActionRequest(ResourcePath resourcePath, String action) {
        super(resourcePath, null);
        this.action = action;
    }

    public ActionRequest setContent(JsonValue content) {
        this.content = content;
        return this;
    }

    public String getAction() {
        return action;
    }
}
