package tasks;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an asynchronous call: completes once, with a result or a failure. */
public final class AsyncResult<T> {
    private final List<Runnable> listeners = new ArrayList<>();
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

    /** Runs the listener once this completes, at once when it already has. */
    public void addOnCompleteListener(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    boolean complete(T result, Exception exception) {
        synchronized (this) {
            if (complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        return true;
    }
}
