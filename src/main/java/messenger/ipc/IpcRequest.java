/*
 * The base of the two request kinds that RequestQueue sends. id travels as the message's arg1 and
 * matches the reply, what becomes the message code, and data becomes its bundle. Each request owns
 * one CompletionSource, which keeps only its first outcome.
 */
package messenger.ipc;

import android.os.Bundle;

import tasks.CompletionSource;

/** A request to the messaging service: its id, what it asks, its data, and the result it completes. */
abstract class IpcRequest<T> {
    final int id;
    final int what;
    final Bundle data;
    final CompletionSource<T> completionSource = new CompletionSource<>();

    IpcRequest(int id, int what, Bundle data) {
        this.id = id;
        this.what = what;
        this.data = data;
    }

    /** Whether the request is done once sent, with no reply to wait for. */
    abstract boolean isOneWay();

    /** Completes the request with the reply's data (null for a one-way request). */
    abstract void complete(Bundle reply);

    @Override
    public String toString() {
        return "Request { what=" + what + " id=" + id + " oneWay=" + isOneWay() + " }";
    }
}
