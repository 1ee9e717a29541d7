// Stands in for the maker's resource path: the segments of a resource's address, written as a/b/c.
package org.braledex.json.resource;

public final class ResourcePath {

    private final String path;

    public ResourcePath() {
        this("");
    }

    public ResourcePath(String path) {
        this.path = path;
    }

    public static ResourcePath resourcePath(String path) {
        return new ResourcePath(path);
    }

    public ResourcePath child(String segment) {
        return new ResourcePath(path.isEmpty() ? segment : path + "/" + segment);
    }

    @Override
    public String toString() {
        return path;
    }
}
