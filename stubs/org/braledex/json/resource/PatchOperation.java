// Stands in for the maker's patch operation: replace or remove the value at a field's JSON pointer.
package org.braledex.json.resource;

public final class PatchOperation {

    private final String operation;
    private final String field;
    private final Object value;

    private PatchOperation(String operation, String field, Object value) {
        this.operation = operation;
        this.field = field;
        this.value = value;
    }

    public static PatchOperation replace(String field, Object value) {
        return new PatchOperation("replace", field, value);
    }

    public static PatchOperation remove(String field) {
        return new PatchOperation("remove", field, null);
    }

    public String getOperation() {
        return operation;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
