// Stands in for the maker's BadRequestException.
package org.braledex.json.resource;

public class BadRequestException extends ResourceException {

    public BadRequestException(String message) {
        super(message);
    }
}
