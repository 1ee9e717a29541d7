// Stands in for the maker's checked resource exception.
package org.braledex.json.resource;

public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }
}
