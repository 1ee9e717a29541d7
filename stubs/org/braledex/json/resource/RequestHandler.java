// Stands in for the maker's request handler: what answers resource requests.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public interface RequestHandler {

    Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request);

    Promise<Void, ResourceException> handleQuery(Context context, QueryRequest request, QueryResourceHandler handler);

    Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request);

    Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request);

    Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request);

    Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request);
}
