package tasks;

/** Completes its AsyncResult once, with a result or a failure; later calls change nothing. */
public final class CompletionSource<T> {
    private final AsyncResult<T> result = new AsyncResult<>();

    public AsyncResult<T> getResult() {
        return result;
    }

    public boolean setResult(T value) {
        return result.complete(value, null);
    }

    public boolean setFailure(Exception exception) {
        return result.complete(null, exception);
    }
}
