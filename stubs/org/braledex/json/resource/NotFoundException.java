// Stands in for the maker's NotFoundException.
package org.braledex.json.resource;

public class NotFoundException extends ResourceException {

    public NotFoundException(String message) {
        super(message);
    }
}
