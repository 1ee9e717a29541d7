// Stands in for the maker's ConflictException.
package org.braledex.json.resource;

public class ConflictException extends ResourceException {

    public ConflictException(String message) {
        super(message);
    }
}
