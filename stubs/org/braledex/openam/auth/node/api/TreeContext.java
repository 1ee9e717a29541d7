// Stands in for the access-management server's journey state: shared, transient and secure state.
package org.braledex.openam.auth.node.api;

import org.braledex.json.JsonValue;

public final class TreeContext {

    public final JsonValue sharedState;
    public final JsonValue transientState;
    private final JsonValue secureState;

    public TreeContext(JsonValue sharedState, JsonValue transientState, JsonValue secureState) {
        this.sharedState = sharedState;
        this.transientState = transientState;
        this.secureState = secureState;
    }

    public JsonValue getSecureState(String key) {
        return secureState.get(key);
    }
}
