// Stands in for the maker's update request.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class UpdateRequest extends Request<UpdateRequest> {

    UpdateRequest(ResourcePath resourcePath, JsonValue content) {
        super(resourcePath, content);
    }
}
