// Stand-in for Google Play services' version constant: the lowest services version the app asks for.
package c.c.a.b.c;

public class e_2 {
    public static final int a = 1;
}
