// Stand-in for Firebase Auth: phone sign-in against the codes its api issued, and ID tokens of the form "phone-id-token:<phone>:<random hex>" (phone as verified, e.g. +628123456789).
package com.google.firebase.auth;

import c.c.a.b.j.c0;
import c.c.a.b.j.g;
import c.c.b.d_2;
import c.c.b.k.f0.a.h;
import c.c.b.k.j;
import c.c.b.k.q;
import c.c.b.k.s;
import c.c.b.k.z;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final Map<d_2, FirebaseAuth> INSTANCES = new HashMap<>();

    /** The app. */
    public final d_2 a;
    /** The api that sends and checks codes. */
    public final h e;
    /** The current user, null until a sign-in succeeds. */
    public q f;
    /** Language code for the messages sent. */
    public String i_2;
    /** Further request setting, never set here. */
    public String k;

    private FirebaseAuth(d_2 app) {
        this.a = app;
        this.e = new h();
    }

    public static FirebaseAuth getInstance() {
        return getInstance(d_2.e());
    }

    public static synchronized FirebaseAuth getInstance(d_2 app) {
        return INSTANCES.computeIfAbsent(app, FirebaseAuth::new);
    }

    /** Sets the language code. */
    public void a(String languageCode) {
        this.i_2 = languageCode;
    }

    /** Signs in when the credential's code is the one issued for its id, else fails with j. */
    public g<c.c.b.k.d_2> a(z credential) {
        c0<c.c.b.k.d_2> task = new c0<>();
        String phone = credential.c_4 == null ? null : e.phoneFor(credential.verificationId, credential.c_4);
        if (phone == null) {
            task.setException(new j("The verification code is invalid"));
        } else {
            f = new q(phone, a);
            task.setResult(new c.c.b.k.d_2(f));
        }
        return task;
    }

    /** A fresh ID token carrying the user's phone number. */
    public g<s> a(q user, boolean forceRefresh) {
        c0<s> task = new c0<>();
        // An unsigned plain string with forceRefresh ignored, unlike Firebase's signed JWT.
        task.setResult(new s("phone-id-token:" + user.phoneNumber + ":" + UUID.randomUUID().toString().replace("-", "")));
        return task;
    }
}
