/*
 * A two-way request: RequestQueue keeps it under its id until the reply arrives, then completes it
 * with the reply's bundle.
 */
package messenger.ipc;

import android.os.Bundle;

/** A request that completes with the data of the service's reply. */
final class RequestWithReply extends IpcRequest<Bundle> {
    RequestWithReply(int id, int what, Bundle data) {
        super(id, what, data);
    }

    @Override
    boolean isOneWay() {
        return false;
    }

    @Override
    void complete(Bundle reply) {
        completionSource.setResult(reply);
    }
}
