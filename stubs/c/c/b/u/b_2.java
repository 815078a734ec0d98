// Stand-in for Firebase messaging's remote message: the data the message carries.
package c.c.b.u;

import java.util.Collections;
import java.util.Map;

public final class b_2 {
    private final Map<String, String> data;

    public b_2(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    /** The message data. */
    public Map<String, String> e() {
        return data;
    }
}
