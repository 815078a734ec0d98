// Stand-in for Firebase's component container: the set of components registered for a type.
package c.c.b.l;

import java.util.Set;

public interface e_2 {
    <T> Set<T> d(Class<T> type);
}
