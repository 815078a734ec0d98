/*
 * Tests password recovery by phone against a test backend. The phone form asks for a code, the
 * code sent is read back from the PhoneAuthSms log, and a correct code signs the merchant in and
 * opens Home. The phone form rejects empty, malformed and unknown numbers. Every wrong code is
 * reported, and the fourth one sends the user back to SignIn. Back leaves at once before the code
 * form, but asks for confirmation once the code form is showing.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static com.lordedor.kojekmerchant.MainTest.nextScreen;
import static com.lordedor.kojekmerchant.SignInTest.assertSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start(TestBackend.DATA);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static ForgotPassword open() {
        return Robolectric.buildActivity(ForgotPassword.class, new Intent()).setup().get();
    }

    private static void type(ForgotPassword activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
    }

    /** Asks for a code for the phone and gives the code the stand-in sent by SMS. */
    private static String requestCode(ForgotPassword activity, String phone) throws InterruptedException {
        type(activity, R.id.ETUsername, phone, R.id.BTReset);
        // verificationId is set once a code has been sent, so the log can be read only after this.
        waitFor(() -> activity.verificationId != null);
        // The log line is the phone number, a colon and the message, with the code as the last
        // space-separated word. Entry 0 belongs to this request because Robolectric clears logs
        // between tests.
        String sms = ShadowLog.getLogsForTag("PhoneAuthSms").get(0).msg;
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    @Test
    public void registeredPhoneWithTheRightCodeSignsInAndOpensHome() throws Exception {
        ForgotPassword activity = open();
        String code = requestCode(activity, "081234567890");
        assertEquals(activity.getString(R.string.OthersWaitOTP),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(activity, R.id.ETCodeActivation, code, R.id.BTActivation);
        assertEquals(Home.class.getName(), nextScreen(activity));
        // The sign-in is checked with the gcmToken the activity obtained.
        assertSignedIn(server, activity, activity.gcmToken);
    }

    @Test
    public void phoneFormRejectsEmptyMalformedAndUnknownNumbers() throws Exception {
        ForgotPassword activity = open();
        type(activity, R.id.ETUsername, "", R.id.BTReset);
        assertEquals(activity.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());
        // Too few digits and a dash are both rejected with ErrPhoneUnvalid. The toast is reset
        // first so each case is judged on its own.
        for (String malformed : new String[]{"0812345", "08123-45678"}) {
            ShadowToast.reset();
            type(activity, R.id.ETUsername, malformed, R.id.BTReset);
            assertEquals(activity.getString(R.string.ErrPhoneUnvalid), ShadowToast.getTextOfLatestToast());
        }
        type(activity, R.id.ETUsername, "089999999999", R.id.BTReset);
        waitFor(() -> "Nomor telepon tidak terdaftar".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown number gets the backend's refusal, and no code is ever sent.
        assertTrue(ShadowLog.getLogsForTag("PhoneAuthSms").isEmpty());
    }

    @Test
    public void emptyAndWrongCodesAreToldAndTheFourthWrongOneReturnsToSignIn() throws Exception {
        ForgotPassword activity = open();
        String code = requestCode(activity, "+6281234567890");
        // A number in +62 form is accepted, and the log records it exactly as typed.
        assertTrue(ShadowLog.getLogsForTag("PhoneAuthSms").get(0).msg.startsWith("+6281234567890: "));
        type(activity, R.id.ETCodeActivation, "", R.id.BTActivation);
        assertEquals(activity.getString(R.string.ErrOTPEmpty), ShadowToast.getTextOfLatestToast());

        // Raises the first digit by one with wrap-around, so the result always differs from the
        // code: "123456" becomes "223456", and a leading 9 becomes 0.
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        for (int attempt = 1; attempt <= 4; attempt++) {
            // Checked before each attempt, so the first three wrong codes keep the screen open and
            // only the fourth finishes it.
            assertFalse(activity.isFinishing());
            ShadowToast.reset();
            type(activity, R.id.ETCodeActivation, wrong, R.id.BTActivation);
            // Draining the looper lets the toast and any resulting screen change run before the
            // assertion.
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.ForgotPasswordInvalidActivationCode), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(SignIn.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
        // The failed attempts leave the backend session token unchanged.
        assertEquals("tok1", server.merchants.get(0).token);
    }

    @Test
    public void backReturnsToSignInAtOnceBeforeTheCodeFormAndAfterAskingOnIt() throws Exception {
        ForgotPassword before = open();
        // Before any code is requested, back goes straight to SignIn without a dialog.
        before.onBackPressed();
        assertEquals(SignIn.class.getName(), nextScreen(before));
        assertTrue(before.isFinishing());

        ForgotPassword after = open();
        requestCode(after, "081234567890");
        after.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(after.getString(R.string.ForgotPasswordCancel), shadowOf(ask).getMessage().toString());
        // The negative button keeps the user on the code form, so no activity is started.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(after).getNextStartedActivity());
        after.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SignIn.class.getName(), nextScreen(after));
        assertTrue(after.isFinishing());
    }
}
