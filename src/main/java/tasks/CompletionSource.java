/*
 * The writer side of an AsyncResult: holders keep the source and hand out getResult. setResult
 * stores a null exception, and setFailure a null result.
 */
package tasks;

/** Completes its AsyncResult once, with a result or a failure; later calls change nothing. */
public final class CompletionSource<T> {
    private final AsyncResult<T> result = new AsyncResult<>();

    public AsyncResult<T> getResult() {
        return result;
    }

    public void setResult(T value) {
        result.complete(value, null);
    }

    public void setFailure(Exception exception) {
        result.complete(null, exception);
    }
}
