/*
 * Runs a one-use connection to a bound service. add queues a request and schedules a 30-second
 * timeout, the first add binds, onServiceConnected sends everything queued, and onReply matches
 * replies by id. The state moves from IDLE through BINDING and CONNECTED to SHUT_DOWN and never
 * returns; the one exception is a failed bind, which drops back to IDLE just before failAll shuts
 * the queue down. Binder callbacks, the reply handler and the timeout executor all take this
 * object's lock before touching the shared fields.
 */
package messenger.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.GuardedBy;

/**
 * Binds to the messaging service on its first request, sends each request once connected and completes it with
 * its reply; unbinds and shuts down once nothing is pending, after which it takes no more requests.
 */
final class RequestQueue implements ServiceConnection {
    /**
     * Counted from add, not from sending, so time spent binding counts toward the limit.
     */
    private static final long TIMEOUT_SECONDS = 30;
    private static final int IDLE = 0;
    private static final int BINDING = 1;
    private static final int CONNECTED = 2;
    private static final int SHUT_DOWN = 3;

    private final MessengerIpcClient client;
    private final Messenger replyMessenger;
    @GuardedBy("this")
    private int state = IDLE;
    @GuardedBy("this")
    private Messenger service;
    @GuardedBy("this")
    private final Queue<IpcRequest<?>> toSend = new ArrayDeque<>();
    @GuardedBy("this")
    private final SparseArray<IpcRequest<?>> awaitingReply = new SparseArray<>();

    /** Replies arrive on the given looper, or on the main looper when it is null. */
    RequestQueue(MessengerIpcClient client, Looper looper) {
        this.client = client;
        // The handler's callback is onReply, which returns true and so marks every message as
        // handled.
        this.replyMessenger = new Messenger(new Handler(looper != null ? looper : Looper.getMainLooper(), this::onReply));
    }

    /**
     * Returns false only once the queue is shut down, and then the request is neither queued nor
     * timed.
     */
    synchronized boolean add(IpcRequest<?> request) {
        if (state == SHUT_DOWN) {
            return false;
        }
        toSend.add(request);
        // A timeout is scheduled for every request, even one that completes first; timeOut then
        // finds it in neither collection and does nothing.
        MessengerIpcClient.getExecutor(client).schedule(() -> timeOut(request), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (state == IDLE) {
            state = BINDING;
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
            // When bindService returns false, no connection callback will come. Every queued
            // request, this one included, therefore fails at once, and the queue shuts down.
            if (!MessengerIpcClient.getAppContext(client).bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                state = IDLE;
                failAll(new IOException("Unable to bind to the messaging service"));
            }
        } else if (state == CONNECTED) {
            sendQueued();
        }
        return true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // Ignores a connection that arrives after shutdown, or a second time.
        if (state != BINDING) {
            return;
        }
        service = new Messenger(binder);
        state = CONNECTED;
        sendQueued();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Fails everything pending; with nothing left, shutDownWhenIdle unbinds and the queue
        // stops taking requests.
        failAll(new IOException("The messaging service disconnected"));
    }

    @GuardedBy("this")
    private void sendQueued() {
        while (!toSend.isEmpty()) {
            IpcRequest<?> request = toSend.poll();
            Message message = Message.obtain(null, request.what, request.id, 0);
            message.setData(request.data);
            message.replyTo = replyMessenger;
            try {
                service.send(message);
            } catch (RemoteException e) {
                // The unsent request is put back, so failAll fails it together with the rest,
                // including requests already sent and awaiting replies.
                toSend.add(request);
                failAll(new IOException("Sending to the messaging service failed", e));
                return;
            }
            // Two-way requests are stored under their id before the loop moves on, so a fast reply
            // can still find them once the lock is released.
            if (request.isOneWay()) {
                request.complete(null);
            } else {
                awaitingReply.put(request.id, request);
            }
        }
        // If only one-way requests were sent, nothing is left pending, and the queue unbinds right
        // after sending.
        shutDownWhenIdle();
    }

    private synchronized boolean onReply(Message reply) {
        // The reply's arg1 carries the request id. Replies with an unknown id, such as one
        // arriving after its timeout, are ignored.
        IpcRequest<?> request = awaitingReply.get(reply.arg1);
        if (request != null) {
            awaitingReply.remove(reply.arg1);
            request.complete(reply.getData());
            shutDownWhenIdle();
        }
        return true;
    }

    private synchronized void timeOut(IpcRequest<?> request) {
        // The request is still pending if it waits in toSend or is the one stored under its id;
        // otherwise it has already completed and nothing happens.
        if (toSend.remove(request) || awaitingReply.get(request.id) == request) {
            awaitingReply.remove(request.id);
            request.completionSource.setFailure(new TimeoutException("No answer in time"));
            shutDownWhenIdle();
        }
    }

    @GuardedBy("this")
    private void failAll(Exception failure) {
        for (IpcRequest<?> request : toSend) {
            request.completionSource.setFailure(failure);
        }
        // Failures are set before the collections are cleared. A request that has already
        // completed keeps its first outcome.
        for (int i = 0; i < awaitingReply.size(); i++) {
            awaitingReply.valueAt(i).completionSource.setFailure(failure);
        }
        toSend.clear();
        awaitingReply.clear();
        shutDownWhenIdle();
    }

    @GuardedBy("this")
    private void shutDownWhenIdle() {
        // Shutdown waits until nothing is queued or awaiting a reply, and happens only once.
        if (!toSend.isEmpty() || awaitingReply.size() > 0 || state == SHUT_DOWN) {
            return;
        }
        // IDLE here means bindService returned false, so there is nothing to unbind.
        if (state != IDLE) {
            MessengerIpcClient.getAppContext(client).unbindService(this);
        }
        state = SHUT_DOWN;
    }
}
