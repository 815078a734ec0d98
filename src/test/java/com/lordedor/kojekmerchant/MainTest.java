/*
 * Tests the launcher activity Main. It waits for the storage permission result, then routes to
 * Home when a session is stored and to SignIn otherwise. After a crash, it sends the stack trace
 * to the backend before routing on. Each test's backend has latestVersion raised from 50 to 51 so
 * that Home offers an update. started and nextScreen poll until an activity has started something,
 * because Main routes asynchronously. answer plays the system permission dialog by returning a
 * result to Main's pending request.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import app.ui.DatabaseHelper;
import backend.BackendServer;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // replace needs the exact text latestVersion:'50' in DATA; if that text differs, nothing
        // changes and the update-dialog check fails.
        server = TestBackend.start(TestBackend.DATA.replace("latestVersion:'50'", "latestVersion:'51'"));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The next screen the activity starts, waited for. */
    static Intent started(Activity activity) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place for the get call below, which removes
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextScreen(Activity activity) throws InterruptedException {
        return started(activity).getComponent().getClassName();
    }

    private static Main launch(Intent intent) {
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /** Answers Main's storage request as the system's permission dialog does. */
    private static void answer(Main main, boolean grant) {
        // Granting before delivering the result keeps the app's real permission state consistent
        // with what the result reports.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The two extras use Android's permission-result keys; 0 and -1 are PERMISSION_GRANTED and
        // PERMISSION_DENIED.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
    }

    @Test
    public void storedSessionLaunchesHomeWhichOffersTheUpdate() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // copyIfMissing prepares the local store before saveData writes a session matching the
        // server's merchant 1 with token tok1.
        db.copyIfMissing();
        db.saveData("1", "4", "tok1", "Warung Uji");
        Main main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        answer(main, true);
        Intent next = started(main);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // Main marks this as a first start; Home uses it to run the version check that leads to
        // the dialog below.
        assertEquals(1, next.getIntExtra("first_start", 0));

        Robolectric.buildActivity(Home.class, next).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DialogAppNeedUpdate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void freshInstallGoesToSignInOnlyOnceStorageIsGranted() throws Exception {
        Main refused = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        answer(refused, false);
        // Denying and then pressing the negative button ends Main without routing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());

        Main main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        answer(main, false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.MainDialogReqPermission), shadowOf(ask).getMessage().toString());
        // With the denial dialog still open, 1.2 seconds pass and no screen may start; routing
        // waits for the user's choice.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The positive button asks again; granting this time routes to SignIn, and Main then
        // finishes.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        answer(main, true);
        assertEquals(SignIn.class.getName(), nextScreen(main));
        waitFor(main::isFinishing);
    }

    @Test
    public void crashOnAScreenIsReportedByMainWhichThenRoutesOn() throws Exception {
        SignIn screen = Robolectric.buildActivity(SignIn.class, new Intent()).setup().get();
        // Calling the default handler directly acts as a crash on the SignIn screen. The handler
        // must kill the process and start Main again.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());

        // Launching the restart intent makes Main send exactly one error report, with tipe "53",
        // before routing to SignIn.
        Main main = launch(restart);
        assertEquals(SignIn.class.getName(), nextScreen(main));
        assertEquals(1, server.errorReports.size());
        assertEquals("53", server.errorReports.get(0).get("tipe"));
        // keterangan arrives URL-encoded. Decoded, it starts with the exception line and a frame
        // in this test class, since the exception was created here.
        String trace = URLDecoder.decode(server.errorReports.get(0).get("keterangan"), "UTF-8");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom\n\tat com.lordedor.kojekmerchant.MainTest"));
    }
}
