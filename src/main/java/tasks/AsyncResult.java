/*
 * Holds one outcome, set through CompletionSource. complete is package-private, so only code in
 * the tasks package can set it, and the first call wins. Every accessor is synchronized, so a
 * reader on another thread sees the three fields together.
 */
package tasks;

/** The outcome of an asynchronous call: completes once, with a result or a failure. */
public final class AsyncResult<T> {
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    /** The result; null until complete, or when the call failed. */
    public synchronized T getResult() {
        return result;
    }

    /** Why the call failed; null until complete, or when it succeeded. */
    public synchronized Exception getException() {
        return exception;
    }

    synchronized void complete(T result, Exception exception) {
        if (!complete) {
            this.complete = true;
            this.result = result;
            this.exception = exception;
        }
    }
}
