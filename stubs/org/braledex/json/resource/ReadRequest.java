// Stands in for the maker's read request.
package org.braledex.json.resource;

public final class ReadRequest extends Request<ReadRequest> {

    ReadRequest(ResourcePath resourcePath) {
        super(resourcePath, null);
    }
}
