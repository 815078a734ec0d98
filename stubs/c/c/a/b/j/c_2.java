// Stand-in for Google Play services' task library: the listener called once a task is done.
package c.c.a.b.j;

public interface c_2<T> {
    void a(g<T> task);
}
