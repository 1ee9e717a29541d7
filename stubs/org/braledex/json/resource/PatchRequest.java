// Stands in for the maker's patch request: operations to apply to the resource at a path.
package org.braledex.json.resource;

import java.util.Arrays;
import java.util.List;

public final class PatchRequest extends Request<PatchRequest> {

    private final List<PatchOperation> patchOperations;

    PatchRequest(ResourcePath resourcePath, PatchOperation... patchOperations) {
        super(resourcePath, null);
        this.patchOperations = Arrays.asList(patchOperations);
    }

    public List<PatchOperation> getPatchOperations() {
        return patchOperations;
    }
}
