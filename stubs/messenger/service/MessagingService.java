// Stand-in for the messaging service that MessengerIpcClient binds to (Google Play services on a phone): a request
// with what 1 gets a reply with the same arg1 and a copy of its data; a request with what 2 gets none.
package messenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MessagingService extends Service {
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handle(Message request) {
        if (request.what != 1) {
            return true;
        }
        Message reply = Message.obtain(null, request.what, request.arg1, 0);
        reply.setData(new Bundle(request.getData()));
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            // The client is gone: nobody waits for this reply.
        }
        return true;
    }
}
