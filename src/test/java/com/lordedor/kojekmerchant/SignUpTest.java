/*
 * Exercises the SignUp screen, reached from SignIn as a user would reach it, against a fresh
 * BackendServer for each test. Small helpers each perform one user action through the dialog
 * Robolectric reports as latest: choosing the merchant type, ticking categories, or setting one
 * day's hours. fill() chains these into a complete form, and the first test reads the posted
 * values back from the server's merchant record. pickImage and hours are also used from other test
 * classes.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception { server = TestBackend.start(TestBackend.DATA); }

    @After
    public void tearDown() { server.stop(); }

    // the gallery's answer: a 200x100 PNG, red left half, blue right half
    static void pickImage(Activity activity, int buttonId) throws Exception {
        // The button is expected to start a gallery pick. The PNG is written to the activity's
        // cache dir and handed back as a file Uri in a RESULT_OK answer, as a gallery would.
        activity.findViewById(buttonId).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
        File file = new File(activity.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static SignUp open() throws Exception {
        // SignUp is built from the intent SignIn starts, so it receives whatever extras SignIn
        // adds.
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.findViewById(R.id.BTSignUp).performClick();
        SignUp a = Robolectric.buildActivity(SignUp.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        // Both type lists are waited for, because tests switch between type 4 and type 5.
        waitFor(() -> a.categoryIdsType4 != null && a.categoryIdsType5 != null);
        return a;
    }

    /**
     * Item 0 of the type chooser gives type "4" and item 1 gives "5", as the tests below assert.
     */
    private static void type(SignUp a, int item) {
        a.etMerchantType.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * The boxes are indexes into the current type's category checkboxes, in the server's order.
     * For type 4, boxes 1 and 2 are Minuman (id 3) and Sate (id 7). Boxes are only ever ticked
     * here, never unticked.
     */
    private static void check(SignUp a, int... boxes) {
        a.etCategory.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int box : boxes) ((CheckBox) ((LinearLayout) dialog.findViewById(R.id.LLKategori)).getChildAt(box)).setChecked(true);
        dialog.findViewById(R.id.BTOKKategori).performClick();
    }

    /**
     * The arguments are spinner positions, not hours. Position 16 shows as 08:00 and position 42
     * as 21:00, which the form keeps as 800 and 2100.
     */
    static void hours(EditText day, int open, int close) {
        day.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.SPBuka)).setSelection(open);
        ((Spinner) dialog.findViewById(R.id.SPTutup)).setSelection(close);
        dialog.findViewById(R.id.BTOKJamBuka).performClick();
    }

    private static void fill(SignUp a, String phone) throws Exception {
        pickImage(a, R.id.IBFotoMerchant);
        type(a, 0);
        check(a, 1, 2);
        a.etLocation.performClick();
        Intent locate = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ChooseLocation.class.getName(), locate.getComponent().getClassName());
        // -6.25 and 106.5 are expected to show with six decimals and to be posted scaled by a
        // million, as -6250000 and 106500000.
        shadowOf(a).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("latitude", -6.25).putExtra("longitude", 106.5));
        // Only Monday gets hours here. Every other day stays 0 to 0, which counts as closed.
        hours(a.etOpenHourMonday, 16, 42);
        a.etName.setText("Warung Baru");
        a.etPhone.setText(phone);
        a.etPassword.setText("sandi#123");
        a.etAddress.setText("Jalan Baru 2");
    }

    @Test
    public void completeFormPostsEverythingAndOpensSignUpMenu() throws Exception {
        SignUp a = open();
        // The +62 number is found as 081311112222, because the server turns a leading +62 into 0
        // both when storing and when looking up.
        fill(a, "+6281311112222");
        assertEquals("-6.250000 , 106.500000", a.etLocation.getText().toString());
        a.cbTos.setChecked(true);
        // Clearing leaves only activities started by the sign-up press, so the wait below sees
        // SignUpMenu rather than the earlier pick and location intents.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.BTSignUp).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignUpMenu.class.getName(), next.getComponent().getClassName());
        BackendServer.Merchant m = server.merchantByPhone("081311112222");
        // The server's new id and token must be passed on, together with tipe "4" from type item
        // 0.
        assertEquals(m.id + m.token + "4", next.getStringExtra("id_merchant") + next.getStringExtra("token") + next.getStringExtra("tipe"));
        assertEquals("Warung Baru|4|3|7|Jalan Baru 2|-6250000|106500000|sandi#123", String.join("|",
                m.name, m.type, m.categories, m.address, m.latitude, m.longitude, m.password));
        // hours[0..3] are Monday open, Monday close, Tuesday open and Tuesday close. Tuesday was
        // never set, so it stays closed.
        assertEquals("800 2100 0 0", m.hours[0] + " " + m.hours[1] + " " + m.hours[2] + " " + m.hours[3]);
        assertNotNull(m.photo);
    }

    @Test
    public void pickedImageBecomesA250x150BannerThatRotateTurns() throws Exception {
        SignUp a = open();
        pickImage(a, R.id.IBFotoMerchant);
        Bitmap banner = ((BitmapDrawable) a.btnPhoto.getDrawable()).getBitmap();
        // The 200x100 pick is expected to become a fixed 250x150 banner and to make the rotate
        // button visible.
        assertEquals("250x150", banner.getWidth() + "x" + banner.getHeight());
        assertEquals(android.view.View.VISIBLE, a.btnRotate.getVisibility());
        // the 250x250 square keeps the middle of the 200x100 image: red left, blue right
        assertEquals(Color.RED, banner.getPixel(20, 75));
        assertEquals(Color.BLUE, banner.getPixel(230, 75));

        // After one rotation, the red half that was on the left is expected at the top, and the
        // blue half at the bottom.
        a.btnRotate.performClick();
        banner = ((BitmapDrawable) a.btnPhoto.getDrawable()).getBitmap();
        assertEquals(Color.RED, banner.getPixel(125, 20));
        assertEquals(Color.BLUE, banner.getPixel(125, 130));
    }

    @Test
    public void typeSetsTheCodeAndClearsCategoriesWhichListThatTypesOnes() throws Exception {
        SignUp a = open();
        check(a, 1, 2);
        // Ticked ids are joined with "|" and their names with ", ", in list order.
        assertEquals("3|7", a.categoryIds);
        assertEquals("Minuman, Sate", a.etCategory.getText().toString());

        // Switching the type empties both the chosen ids and the shown text. In type 5's list, box
        // 0 is then Kue with id 11.
        type(a, 1);
        assertEquals("5", a.merchantType);
        assertEquals("", a.categoryIds);
        assertEquals("", a.etCategory.getText().toString());
        check(a, 0);
        assertEquals("11", a.categoryIds);
        assertEquals("Kue", a.etCategory.getText().toString());
        // Confirming with no box ticked is expected to clear the text, so the dialog does not keep
        // earlier ticks.
        check(a);
        assertEquals("", a.etCategory.getText().toString());
    }

    @Test
    public void hoursKeepOpenBeforeCloseZeroToZeroAsClosedAndRefuseTheRest() throws Exception {
        SignUp a = open();
        hours(a.etOpenHourTuesday, 16, 42);
        assertEquals("Selasa ( 08:00 s/d 21:00 )", a.etOpenHourTuesday.getText().toString());
        // Both stored values are checked as one number: open 800 and close 2100 give
        // 800*10000+2100 = 8002100.
        assertEquals(8002100, a.openTuesday * 10000 + a.closeTuesday);

        // Positions 0 and 0 are kept as a closed day.
        hours(a.etOpenHourTuesday, 0, 0);
        assertEquals("Selasa ( TUTUP )", a.etOpenHourTuesday.getText().toString());

        // A closing time before the opening time is refused with a toast, and the day keeps its
        // previous values, 0 and 0 here.
        hours(a.etOpenHourSunday, 42, 16);
        assertEquals("Jam buka dan tutup merchant tidak valid!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.openSunday + a.closeSunday);
    }

    @Test
    public void termsLinkOpensTheDialogWhoseWebViewShowsTheErrorPage() throws Exception {
        SignUp a = open();
        // The link opens a dialog holding a WebView. An error reported for the loaded address is
        // expected to make it load inline content containing the ErrTOSCantLoadDetail text.
        a.findViewById(R.id.TVTos).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.WVKonten);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("kebijakan_privasi_mobile.html"));
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net error", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadData().data.contains(a.getString(R.string.ErrTOSCantLoadDetail)));
    }

    @Test
    public void formChecksToastAndATakenPhoneToastsTheServersMessage() throws Exception {
        SignUp a = open();
        a.findViewById(R.id.BTSignUp).performClick();
        assertEquals(a.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());

        // The short number 0812345 is expected to be refused with ErrPhoneUnvalid. showedToast
        // accepts the message anywhere among the toasts shown so far, not only as the last one.
        fill(a, "0812345");
        a.cbTos.setChecked(true);
        a.findViewById(R.id.BTSignUp).performClick();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.ErrPhoneUnvalid)));

        a.etPhone.setText("081234567890");
        // With a valid phone, an unticked terms box is the next thing refused.
        a.cbTos.setChecked(false);
        a.findViewById(R.id.BTSignUp).performClick();
        assertEquals(a.getString(R.string.ErrTOSAgrement), ShadowToast.getTextOfLatestToast());

        a.cbTos.setChecked(true);
        a.findViewById(R.id.BTSignUp).performClick();
        // 081234567890 belongs to the merchant in TestBackend.DATA, so the server answers
        // MSG_PHONE_TAKEN and the screen is expected to toast that text unchanged.
        waitFor(() -> BackendServer.MSG_PHONE_TAKEN.equals(ShadowToast.getTextOfLatestToast()));
    }
}
