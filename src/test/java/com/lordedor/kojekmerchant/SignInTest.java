/*
 * Tests the SignIn screen against the local backend. A successful login must store the session and
 * send the push token. No login may be sent before the token exists. Empty fields and refused
 * logins are reported without storing anything, and an unvalidated merchant is referred to
 * support. The tests also cover the password eye button, the sign-up and forgot-password links,
 * and exiting on a quick second back press. lastBackPressTime is static, so it is reset before
 * every test to stop one test's back press from affecting another.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static com.lordedor.kojekmerchant.MainTest.nextScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.text.InputType;
import android.widget.EditText;

import app.ui.DatabaseHelper;
import backend.BackendServer;

import java.util.Arrays;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start(TestBackend.DATA);
        SignIn.lastBackPressTime = 0;
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Merchant 1's session is stored and the push token that the screen posted is on record. */
    static void assertSignedIn(BackendServer server, Context context, String gcmToken) {
        // The first four loadData fields must equal merchant 1's id, "4", current server token and
        // name. The gcm value on record must match the token the activity sent.
        BackendServer.Merchant merchant = server.merchants.get(0);
        assertArrayEquals(new String[]{"1", "4", merchant.token, "Warung Uji"},
                Arrays.copyOf(new DatabaseHelper(context).loadData(), 4));
        assertEquals(gcmToken, merchant.gcm);
    }

    private static SignIn open() {
        return Robolectric.buildActivity(SignIn.class, new Intent()).setup().get();
    }

    private static void signIn(SignIn activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.ETUsername)).setText(phone);
        ((EditText) activity.findViewById(R.id.ETPassword)).setText(password);
        activity.findViewById(R.id.BTSignIn).performClick();
    }

    @Test
    public void sampleMerchantSignsInWithASpacedSymbolPasswordAndOpensHome() throws Exception {
        // A password containing spaces and '#' must reach the server unchanged for the login to
        // succeed.
        server.merchants.get(0).password = "kopi susu #7";
        SignIn activity = open();
        signIn(activity, "081234567890", "kopi susu #7");
        assertEquals(Home.class.getName(), nextScreen(activity));
        assertSignedIn(server, activity, activity.gcmToken);
    }

    @Test
    public void noLoginIsPostedBeforeThePushTokenArrives() throws Exception {
        // Built without setup's postCreate and visible steps; the taps that follow are expected
        // not to send any login.
        SignIn activity = Robolectric.buildActivity(SignIn.class, new Intent()).create().start().resume().get();
        for (int tap = 1; tap <= 3; tap++) {
            signIn(activity, "081234567890", "rahasia1");
            // The first two taps show no toast; only the third shows the no-connection message.
            assertEquals(tap == 3 ? activity.getString(R.string.SignInNoConnection) : null, ShadowToast.getTextOfLatestToast());
        }
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // After a wait, the merchant's token is still tok1 and no screen has started, so no login
        // reached the server.
        assertEquals("tok1", server.merchants.get(0).token);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndRefusedSignInsAreToldAndStoreNothing() throws Exception {
        SignIn activity = open();
        signIn(activity, "081234567890", "");
        assertEquals(activity.getString(R.string.SignInFieldEmpty), ShadowToast.getTextOfLatestToast());
        // A phone of a single space also counts as empty, which raises the toast count to 2.
        signIn(activity, " ", "rahasia1");
        assertEquals(2, ShadowToast.shownToastCount());

        signIn(activity, "081234567890", "salah");
        // A wrong password shows the server's message, and the stored id stays "0".
        waitFor(() -> "Nomor telepon atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", new DatabaseHelper(activity).loadData()[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unvalidatedMerchantIsReferredToWhatsAppOrElseSms() throws Exception {
        // The first pass runs without WhatsApp installed and the second with com.whatsapp, so the
        // same refusal leads to SMS and then to a WhatsApp link.
        for (boolean whatsApp : new boolean[]{false, true}) {
            if (whatsApp) {
                PackageInfo info = new PackageInfo();
                info.packageName = "com.whatsapp";
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
            server.merchants.get(0).validated = false;
            SignIn activity = open();
            signIn(activity, "081234567890", "rahasia1");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(BackendServer.MSG_NOT_VALIDATED, shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The dialog's positive button opens support and finishes SignIn.
            Intent support = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, support.getAction());
            if (whatsApp) {
                assertEquals("api.whatsapp.com", support.getData().getHost());
            } else {
                assertEquals("vnd.android-dir/mms-sms", support.getType());
                assertEquals("+6200000000000", support.getStringExtra("address"));
            }
            assertTrue(activity.isFinishing());
            // Clearing recorded dialogs makes the next pass wait for its own new dialog rather
            // than this one.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void eyeButtonShowsAndHidesThePasswordAndLinksOpenSignUpAndForgotPassword() throws Exception {
        SignIn activity = open();
        EditText password = activity.findViewById(R.id.ETPassword);
        // Each press toggles the input type between plain text and text with the password
        // variation.
        activity.findViewById(R.id.BTShow).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        activity.findViewById(R.id.BTShow).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // Sign up leaves SignIn running, while forgot password finishes it.
        activity.findViewById(R.id.BTSignUp).performClick();
        assertEquals(SignUp.class.getName(), nextScreen(activity));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.TVForgotPassword).performClick();
        assertEquals(ForgotPassword.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsClosesTheApp() {
        SignIn activity = open();
        // The first press shows the close-app toast. A second press inside the window kills the
        // process without showing another toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.SignInToastCloseApp), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
