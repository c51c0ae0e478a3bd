/*
 * Lazily builds one process-wide client that numbers IPC requests, hands them to a RequestQueue
 * and returns each request's AsyncResult. Callers get it through getInstance, then call sendOneWay
 * or sendWithReply, which draw a fresh id and enqueue under the instance lock. The queue reaches
 * the app context and executor through the static accessors.
 */
package messenger.ipc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.concurrent.GuardedBy;

import init.LibraryInitializer;
import tasks.AsyncResult;
import threading.NamedThreadFactory;

public final class MessengerIpcClient {
    @GuardedBy("MessengerIpcClient.class")
    private static MessengerIpcClient instance;
    private final Context appContext;
    private final ScheduledExecutorService executor;
    @GuardedBy("this")
    private RequestQueue requestQueue = new RequestQueue(this, null);
    @GuardedBy("this")
    private int nextId = 1;

    MessengerIpcClient(Context context, ScheduledExecutorService scheduledExecutorService) {
        this.executor = scheduledExecutorService;
        // The application context is kept so the singleton does not hold on to a short-lived
        // caller context such as an Activity.
        this.appContext = context.getApplicationContext();
    }

    // Accessors used by the request queue
    static Context getAppContext(MessengerIpcClient client) {
        return client.appContext;
    }

    static ScheduledExecutorService getExecutor(MessengerIpcClient client) {
        return client.executor;
    }

    public static synchronized MessengerIpcClient getInstance(Context context) {
        // Only the first call initializes the library and builds the client; contexts passed on
        // later calls are ignored.
        if (instance == null) {
            LibraryInitializer.initialize();
            // A single named scheduler thread, wrapped so callers cannot cast it back and
            // reconfigure the pool.
            instance = new MessengerIpcClient(context, Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, new NamedThreadFactory("MessengerIpcClient"))));
        }
        return instance;
    }

    private final synchronized int getNextId() {
        // Post-increment hands out 1, 2, 3 and so on, wrapping to negative after
        // Integer.MAX_VALUE.
        return this.nextId++;
    }

    private final synchronized <T> AsyncResult<T> enqueue(IpcRequest<T> ipcRequest) {
        if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
            Log.d("MessengerIpcClient", "Queueing " + ipcRequest);
        }
        // The current queue refuses new requests once it is shutting down; start a fresh one
        if (!this.requestQueue.add(ipcRequest)) {
            this.requestQueue = new RequestQueue(this, null);
            this.requestQueue.add(ipcRequest);
        }
        // The same result object is returned whichever queue accepted the request.
        return ipcRequest.completionSource.getResult();
    }

    public final AsyncResult<Void> sendOneWay(int i, Bundle bundle) {
        return enqueue(new FireAndForgetRequest(getNextId(), 2, bundle));
    }

    public final AsyncResult<Bundle> sendWithReply(int i, Bundle bundle) {
        return enqueue(new RequestWithReply(getNextId(), 1, bundle));
    }
}
