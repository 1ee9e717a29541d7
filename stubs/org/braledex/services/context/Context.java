// Stands in for the maker's request context.
package org.braledex.services.context;

public interface Context {
}
