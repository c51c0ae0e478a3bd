// Stand-in for the app-indexing service's Action (a Google service that is not served): a type, its object and a status.
package w1;

public final class a_2 {
    public final String type;
    public final d_2 object;
    public final String status;

    private a_2(String type, d_2 object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    public static final class a_3 {
        private final String type;
        private d_2 object;
        private String status;

        public a_3(String type) {
            this.type = type;
        }

        public a_3 j(d_2 object) {
            this.object = object;
            return this;
        }

        public a_3 h(String status) {
            this.status = status;
            return this;
        }

        public a_2 a() {
            return new a_2(type, object, status);
        }
    }
}
