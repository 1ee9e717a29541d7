// Stands in for the maker's request base: the resource path, the content where there is one, the caller's locales.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.i18n.PreferredLocales;

public abstract class Request<R extends Request<R>> {

    private final ResourcePath resourcePath;
    private PreferredLocales preferredLocales;
    protected JsonValue content;

    Request(ResourcePath resourcePath, JsonValue content) {
        this.resourcePath = resourcePath;
        this.content = content;
    }

    @SuppressWarnings("unchecked")
    public R setPreferredLocales(PreferredLocales preferredLocales) {
        this.preferredLocales = preferredLocales;
        return (R) this;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public JsonValue getContent() {
        return content;
    }
}
