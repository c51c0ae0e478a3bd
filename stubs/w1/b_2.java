// Stand-in for the app-indexing API (a Google service that is not served): a names the API for the client's
// builder, c starts a view action on a connected client and ends it.
package w1;

import b2.f_2;

public final class b_2 {
    public static final b_2 a = new b_2();
    public static final b_2 c = a;

    public void a(f_2 client, a_2 action) {
        if (client.isConnected()) {
            client.startedAction = action;
        }
    }

    public void b(f_2 client, a_2 action) {
        client.startedAction = null;
    }
}
