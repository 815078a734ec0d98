// Stand-in for Firebase instance-id's result: the push token.
package c.c.b.q;

public final class a_2 {
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    public String b() {
        return token;
    }
}
