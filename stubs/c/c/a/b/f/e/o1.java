// Stand-in for Firebase Auth's phone-verification request: the number to send a code to (the other values are taken and not needed here).
package c.c.a.b.f.e;

public final class o1 {
    public final String phone;
    public final long timeoutSeconds;

    /**
     * Keeps only the phone and timeout; the other four values are dropped.
     */
    public o1(String phone, long timeoutSeconds, boolean b, String languageCode, String k, String last) {
        this.phone = phone;
        this.timeoutSeconds = timeoutSeconds;
    }
}
