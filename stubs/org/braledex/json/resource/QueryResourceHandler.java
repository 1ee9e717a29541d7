// Stands in for the maker's query result handler: takes each resource a query finds, false to stop.
package org.braledex.json.resource;

public interface QueryResourceHandler {

    boolean handleResource(ResourceResponse resource);
}
