/*
 * The steps run in a fixed order. The server address properties are set before Main is built, and
 * the permission is granted before Main is told the result. Each new screen is reached by polling
 * the main looper, since network answers reach the UI only when the looper is idled. print then
 * writes the visible text of each screen's view tree to standard output.
 */
package com.lordedor.kojekmerchant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the backend replacement with the sample data and points
 * the app at it, runs Main as the launcher would, grants the storage permission as a user tapping
 * Allow would, follows the screen Main opens and prints it. With -Dstart.signIn=phone:password it
 * then signs in on that screen and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory the run starts in.
        BackendServer server = BackendServer.start(new File("stubs/backend/sample-data.json"), 0);
        System.setProperty("merchant.server", server.baseUrl());
        System.setProperty("merchant.errorServer", server.errorUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = (Main) Robolectric.buildActivity(Main.class, launch).setup().get();
        // Robolectric records the permission request as an intent rather than answering it, so the
        // grant is made here and the result is handed to Main directly. Granting first means a
        // check made while handling the result finds the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Activity screen = follow(main);
        String signIn = System.getProperty("start.signIn");
        // The value is split at colons: the first piece is used as the phone and the second as the
        // password.
        if (signIn != null && screen instanceof SignIn) {
            ((TextView) screen.findViewById(R.id.ETUsername)).setText(signIn.split(":")[0]);
            ((TextView) screen.findViewById(R.id.ETPassword)).setText(signIn.split(":")[1]);
            screen.findViewById(R.id.BTSignIn).performClick();
            follow(screen);
        }
        server.stop();
    }

    /** Waits for the screen that the given one starts, then starts and prints it. */
    private static Activity follow(Activity from) throws Exception {
        Intent next = null;
        // Polls up to 50 times at 100 ms, about five seconds. If nothing is started in that time,
        // next stays null and the build step below fails with a NullPointerException.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null; // the permission request
        }
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // One more second of looper turns lets the new screen's first requests finish before it is
        // printed.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so input boxes still show up in the output.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
