// Stands in for the maker's create request.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class CreateRequest extends Request<CreateRequest> {

    CreateRequest(ResourcePath resourcePath, JsonValue content) {
        super(resourcePath, content);
    }
}
