/*
 * Tests MessengerIpcClient under Robolectric against MessagingService, whose binder stands in for
 * the bound service, covering a reply, a one-way send, a failed bind and a second request after
 * the first connection was unbound. Each test resets the singleton, registers the binder, sends,
 * then idles the main looper so binding and message handling run before the asserts.
 */
package messenger.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;

import messenger.service.MessagingService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tasks.AsyncResult;

@RunWith(RobolectricTestRunner.class)
public class MessengerIpcClientTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private MessengerIpcClient client;

    @Before
    public void setUp() {
        // The client is one per process; each test has an application of its own.
        ReflectionHelpers.setStaticField(MessengerIpcClient.class, "instance", null);
        // Robolectric's shadow hands this binder to any bindService call for that component, so
        // requests go to the MessagingService handler on the main looper.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", MessagingService.class.getName()),
                new MessagingService().onBind(null));
        client = MessengerIpcClient.getInstance(application);
    }

    /**
     * Every request carries its value under the same "key" because MessagingService copies the
     * data back unchanged.
     */
    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("key", value);
        return bundle;
    }

    @Test
    public void sendWithReplyCompletesWithTheReply() {
        // With what 1, MessagingService replies with a copy of the data, so "hello" returns under
        // "key".
        AsyncResult<Bundle> result = client.sendWithReply(1, bundle("hello"));
        // Without idling, the posted bind and the posted handler never run and the result would
        // stay incomplete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isComplete());
        assertEquals("hello", result.getResult().getString("key"));
    }

    @Test
    public void sendOneWayCompletesOnceSent() {
        // With what 2, MessagingService sends no reply, so completion here can only mean the
        // message was sent.
        AsyncResult<Void> result = client.sendOneWay(2, bundle("note"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isComplete());
        assertNull(result.getException());
    }

    @Test
    public void requestsFailWhenTheServiceCannotBeBound() {
        // The test expects the client's bind intent to carry this action; the shadow then refuses
        // the bind and the failure must surface as an IOException.
        shadowOf(application).declareActionUnbindable("com.google.android.c2dm.intent.REGISTER");
        AsyncResult<Bundle> result = client.sendWithReply(1, bundle("hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.getException() instanceof IOException);
    }

    @Test
    public void aRequestAfterTheQueueShutDownGoesThroughAFreshQueue() {
        client.sendWithReply(1, bundle("first"));
        shadowOf(Looper.getMainLooper()).idle();
        // A recorded unbind shows the first connection was released after its reply, so the second
        // request has to bind again and still get its own reply.
        assertTrue(shadowOf(application).getUnboundServiceConnections().size() > 0);
        AsyncResult<Bundle> second = client.sendWithReply(1, bundle("second"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", second.getResult().getString("key"));
    }
}
