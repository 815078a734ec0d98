// Stand-in for Firebase's component factory: builds a component from the container.
package c.c.b.l;

public interface h {
    Object a(e_2 container);
}
