// Stands in for the maker's promise: here the result, or the failure, of work already done.
package org.braledex.util.promise;

import java.util.function.Function;

public final class Promise<V, E extends Exception> {

    private final V result;
    private final E failure;

    private Promise(V result, E failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <V, E extends Exception> Promise<V, E> resolved(V result) {
        return new Promise<>(result, null);
    }

    public static <V, E extends Exception> Promise<V, E> failed(E failure) {
        return new Promise<>(null, failure);
    }

    public <R> Promise<R, E> then(Function<? super V, ? extends R> function) {
        return failure != null ? failed(failure) : resolved(function.apply(result));
    }

    public V getOrThrow() throws InterruptedException, E {
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
