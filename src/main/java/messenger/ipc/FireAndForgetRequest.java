/*
 * A one-way request: because isOneWay is true, RequestQueue completes it with a null result right
 * after sending and never waits for a reply.
 */
package messenger.ipc;

import android.os.Bundle;

/** A request that wants no reply: it completes once it was sent. */
final class FireAndForgetRequest extends IpcRequest<Void> {
    FireAndForgetRequest(int id, int what, Bundle data) {
        super(id, what, data);
    }

    @Override
    boolean isOneWay() {
        return true;
    }

    @Override
    void complete(Bundle reply) {
        completionSource.setResult(null);
    }
}
