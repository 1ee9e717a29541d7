// Stands in for the access-management server's realm; here a value that is only passed along.
package org.braledex.openam.core.realms;

public final class Realm {
}
