// Stand-in for the Google API client (a Google service that is not served): knows whether it is connected and
// holds the view action started on it.
package b2;

import android.content.Context;

import w1.b_2;

public final class f_2 {
    public w1.a_2 startedAction;
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void d() {
        connected = true;
    }

    public void e() {
        connected = false;
    }

    public static final class a_2 {
        public a_2(Context context) {
        }

        public a_2 a(b_2 api) {
            return this;
        }

        public f_2 b() {
            return new f_2();
        }
    }
}
