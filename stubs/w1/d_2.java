// Stand-in for the app-indexing service's Thing (a Google service that is not served): a named page and its URL.
package w1;

import android.net.Uri;

public final class d_2 {
    public final String name;
    public final Uri url;

    private d_2(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public static final class a_2 {
        private String name;
        private Uri url;

        public a_2 d(String name) {
            this.name = name;
            return this;
        }

        public a_2 e(Uri url) {
            this.url = url;
            return this;
        }

        public d_2 a() {
            return new d_2(name, url);
        }
    }
}
