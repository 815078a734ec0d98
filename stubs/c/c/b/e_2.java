// Stand-in for Firebase's base exception.
package c.c.b;

public class e_2 extends Exception {
    public e_2(String message) {
        super(message);
    }
}
