// Stands in for the maker's query request: a filter over the resources under a path, and the fields wanted.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;

public final class QueryRequest extends Request<QueryRequest> {

    private final List<String> fields = new ArrayList<>();
    private QueryFilter<JsonPointer> queryFilter;

    QueryRequest(ResourcePath resourcePath) {
        super(resourcePath, null);
    }

    public QueryRequest setQueryFilter(QueryFilter<JsonPointer> queryFilter) {
        this.queryFilter = queryFilter;
        return this;
    }

    public QueryRequest addField(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }

    public QueryFilter<JsonPointer> getQueryFilter() {
        return queryFilter;
    }
}
