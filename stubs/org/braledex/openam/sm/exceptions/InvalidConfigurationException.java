// Stands in for the access-management server's unchecked configuration error.
package org.braledex.openam.sm.exceptions;

public class InvalidConfigurationException extends RuntimeException {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
