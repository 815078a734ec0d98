/*
 * Tests the profile editor and holds helpers that other screen tests import. png builds a
 * two-colour square image, pick drives the photo picker with a temp file, decode turns stored
 * bytes back into a Bitmap, and start launches the backend with merchant 1's session saved. Each
 * test gives the backend merchant a 40-pixel photo, opens EditProfile and waits for the address
 * field to fill, then edits fields or uses the pickers before saving. Checks compare the displayed
 * texts, the backend merchant's stored values and the screens opened afterwards.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.SignUpTest.hours;
import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import app.ui.DatabaseHelper;
import backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private EditProfile ep;

    /** A square PNG, left half red, right half blue. */
    static byte[] png(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Painting the left columns red over a blue fill gives an image whose orientation can be
        // read back after rotation. For size 100, columns 0 to 49 are red.
        for (int x = 0; x < size / 2; x++) for (int y = 0; y < size; y++) bitmap.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void pick(Activity activity, int size) throws Exception {
        // EditMenu and EditProfile use different photo buttons, so the button is chosen from the
        // activity's type.
        activity.findViewById(activity instanceof EditMenu ? R.id.IBFotoMenu : R.id.IBFotoMerchant).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        File file = File.createTempFile("pick", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png(size));
        // Feeds the picker result straight back, carrying the temp file's Uri as its data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Starts the backend and stores merchant 1's session. */
    static BackendServer start(android.app.Application app) throws Exception {
        BackendServer server = TestBackend.start(TestBackend.DATA);
        DatabaseHelper db = new DatabaseHelper(app);
        db.copyIfMissing();
        // The local store is prepared first, then the session row with token "tok1" is saved.
        // Tests read it back through loadData.
        db.saveData("1", "4", "tok1", "Warung Uji");
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = start(app);
        server.merchants.get(0).photo = png(40);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() throws Exception {
        ep = Robolectric.buildActivity(EditProfile.class, new Intent(app, EditProfile.class)).setup().get();
        // The address fills only once the backend profile has arrived, so this marks the form as
        // loaded.
        waitFor(() -> ep.addressInput.length() > 0);
    }

    private String text(int... ids) {
        StringBuilder texts = new StringBuilder();
        // Joins the EditText values in the order of the ids given, separated by "|".
        for (int id : ids) texts.append(texts.length() > 0 ? "|" : "").append(((EditText) ep.findViewById(id)).getText());
        return texts.toString();
    }

    private void save(boolean terms) {
        ep.tosCheckBox.setChecked(terms);
        ep.findViewById(R.id.BTSaveProfile).performClick();
    }

    private Intent awaitNext() throws InterruptedException {
        waitFor(ep::isFinishing);
        Intent last = null;
        // Drains every started intent and keeps the last, so earlier intents in the queue cannot
        // hide the one started most recently.
        for (Intent next; (next = shadowOf(ep).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    @Test
    public void editProfileShowsSavesAndOpensHome() throws Exception {
        open();
        // The location shows six decimals, and each opening-hours field shows the day with its
        // open and close times, or TUTUP for a closed day.
        assertEquals("Warung Uji|081234567890|Nasi, Minuman|-6.200000 , 106.816666|Jalan Uji 1|Senin ( 08.00 s/d 21.00 )", text(R.id.ETName,
                R.id.ETPhone, R.id.ETKategori, R.id.ETLokasi, R.id.ETAlamat, R.id.ETOpenHourSenin));
        assertEquals(40, ep.photo.getWidth());
        ep.nameInput.setText("Warung Baru");
        ep.passwordInput.setText("kopi susu #7");
        pick(ep, 100);
        save(true);
        Intent home = awaitNext();
        assertEquals("Profil tersimpan", ShadowToast.getTextOfLatestToast());
        // The new name reaches the local store in field 3. The password, typed with spaces and a
        // symbol, reaches the backend unchanged.
        assertEquals("Warung Baru|kopi susu #7", new DatabaseHelper(app).loadData()[3] + "|" + server.merchants.get(0).password);
        Home shown = Robolectric.buildActivity(Home.class, home).setup().get();
        waitFor(() -> shown.nameView.getText().toString().equals("Warung Baru"));
        // Home is built from the returned intent, and its merchant photo arrives 250 pixels wide,
        // the width the save sent.
        waitFor(() -> ((BitmapDrawable) shown.merchantPhotoView.getDrawable()).getBitmap().getWidth() == 250);
    }

    @Test
    public void pickersFillWhatTheSavePosts() throws Exception {
        open();
        pick(ep, 100);
        // A 100-pixel square pick is shown 150 tall. After rotation pixel (10, 120) is blue, so
        // the blue right half now lies at the bottom.
        assertEquals(150, ep.photo.getHeight());
        ep.rotateButton.performClick();
        assertEquals(Color.BLUE, ep.photo.getPixel(10, 120));
        ep.categoryInput.performClick();
        // Opening the category dialog leaves the field empty until OK is pressed. Checking boxes 0
        // and 2 then yields the shown names and the backend categories value checked below.
        assertEquals("", text(R.id.ETKategori));
        ep.categoryBoxes[0].setChecked(true);
        ep.categoryBoxes[2].setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.BTOKKategori).performClick();
        ep.locationInput.performClick();
        shadowOf(ep).receiveResult(shadowOf(ep).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", -8.6500001).putExtra("longitude", 115.2166667));
        // hours comes from SignUpTest. Judging by the results, 20 and 40 set Sunday, 0 and 0 close
        // Monday, and 40 and 20 are refused with a toast, so Tuesday keeps its old hours.
        hours(ep.openHourSundayInput, 20, 40);
        hours(ep.openHourMondayInput, 0, 0);
        hours(ep.openHourTuesdayInput, 40, 20);
        assertEquals("Jam buka dan tutup merchant tidak valid!", ShadowToast.getTextOfLatestToast());
        assertEquals("Nasi, Sate|-8.650000 , 115.216667|Minggu ( 10:00 s/d 20:00 )|Senin ( TUTUP )|Selasa ( 08.00 s/d 21.00 )",
                text(R.id.ETKategori, R.id.ETLokasi, R.id.ETOpenHourMinggu, R.id.ETOpenHourSenin, R.id.ETOpenHourSelasa));

        ep.passwordInput.setText("rahasia2");
        save(true);
        awaitNext();
        BackendServer.Merchant m = server.merchants.get(0);
        assertEquals("1|7 -8650000 115216666 250", m.categories + " " + m.latitude + " " + m.longitude + " " + decode(m.photo).getWidth());
        // Fourteen values form open/close pairs from Monday to Sunday. Closed Monday is 0, 0, the
        // untouched days keep their values, and the new Sunday hours 1000 and 2000 come last.
        assertEquals("[0, 0, 800, 2100, 800, 2100, 800, 2100, 800, 2100, 900, 2200, 1000, 2000]", Arrays.toString(m.hours));
    }

    @Test
    public void saveNeedsEveryFieldAnOpenDayAndTheTerms() throws Exception {
        server.merchants.get(0).photo = null;
        // Zeroing indexes 2 to 13 closes every day but Monday, and the null photo leaves the form
        // without a photo.
        for (int h = 2; h < 14; h++) server.merchants.get(0).hours[h] = "0";
        open();
        assertEquals("Selasa ( TUTUP )", text(R.id.ETOpenHourSelasa));
        ep.passwordInput.setText("rahasia2");
        // With no photo the save is refused as an empty form.
        save(true);
        assertEquals(app.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());
        pick(ep, 40);
        hours(ep.openHourMondayInput, 0, 0);
        save(true);
        // Closing Monday as well leaves no open day, so a second toast is shown even though the
        // photo is now set.
        assertEquals(2, ShadowToast.shownToastCount());
        hours(ep.openHourMondayInput, 16, 34);
        // A number in +62 form is accepted, so only the unticked terms box blocks this save.
        ep.phoneInput.setText("+6289876543210");
        save(false);
        assertEquals(app.getString(R.string.ErrTOSAgrement), ShadowToast.getTextOfLatestToast());

        server.merchants.get(0).token = "tok2";
        save(true);
        // With a replaced backend token the save shows the session message, and the screen stays
        // open.
        waitFor(() -> BackendServer.MSG_SESSION.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ep.isFinishing());
    }

    @Test
    public void termsPageAndBothBacks() throws Exception {
        open();
        ep.findViewById(R.id.TVTos).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.WVKonten);
        // Tapping the terms text opens a dialog whose web view loads the privacy page file.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("kebijakan_privasi_mobile.html"));
        ep.findViewById(R.id.inc_header).findViewById(R.id.BTBack).performClick();
        // Both the header back button and the system back lead to Home rather than simply closing
        // the screen.
        assertEquals(Home.class.getName(), awaitNext().getComponent().getClassName());
        open();
        ep.onBackPressed();
        assertEquals(Home.class.getName(), awaitNext().getComponent().getClassName());
    }
}
