// Stands in for the maker's root request context.
package org.braledex.services.context;

public final class RootContext implements Context {
}
