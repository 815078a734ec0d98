/*
 * Tests the Home screen against a local BackendServer: the profile header, the on-progress and
 * completed order lists, the open/closed switch, push-driven and manual reloads, the side menu and
 * the contact dialog. startBackend seeds a signed-in merchant plus one shared blue PNG. setUp
 * fills the fourteen opening-hour slots before each test. start builds Home and blocks until its
 * asynchronous first load has filled the screen. Home.sideMenu is static, so menu state belongs to
 * the class and carries across activity instances within a test.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import app.ui.DatabaseHelper;
import backend.BackendServer;

import java.io.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    // Signed-in merchant 1; it and driver 7 get a 40-pixel blue photo
    static BackendServer startBackend(Application app) throws Exception {
        // The same PNG bytes go both into a temp file, whose path becomes the first driver's
        // photo, and into merchant 1's photo field, so both images decode to the same 40 by 40
        // blue bitmap.
        BackendServer server = EditProfileTest.start(app);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        File photo = File.createTempFile("driver", ".png");
        // The temp file lasts until the JVM exits, not just until the test ends.
        photo.deleteOnExit();
        Files.write(photo.toPath(), png.toByteArray());
        server.data.getJSONArray("drivers").getJSONObject(0).put("photo", photo.getAbsolutePath());
        server.merchants.get(0).photo = png.toByteArray();
        return server;
    }

    /**
     * Passes only if the activity started SignIn, is finishing, and the local store reads "0" in
     * fields 0 and 2 of loadData.
     */
    static void assertSignedOut(Application app, Activity from) {
        assertEquals(SignIn.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals("0|0", db.loadData()[0] + "|" + db.loadData()[2]);
        db.close();
    }

    /**
     * The menu button is pressed only when the menu is not activated, so two calls in a row don't
     * toggle it shut. performItemClick needs a real row view, position and id from the adapter.
     * Returns the next started activity, or null when the item starts none.
     */
    static Intent clickMenuItem(Home home, int flatPosition) {
        if (!Home.sideMenu.isActivated()) home.findViewById(R.id.BTMenu).performClick();
        ExpandableListView menu = Home.sideMenu.findViewById(R.id.slidingmenu_view);
        menu.performItemClick(menu.getAdapter().getView(flatPosition, null, menu), flatPosition, menu.getAdapter().getItemId(flatPosition));
        return shadowOf(home).getNextStartedActivity();
    }

    @Before
    public void setUp() throws Exception {
        server = startBackend(app);
        // Even slots get 800 and odd slots 2100, which the header renders as 08.00 - 21.00 for
        // today.
        for (int h = 0; h < 14; h++) server.merchants.get(0).hours[h] = h % 2 == 0 ? "800" : "2100";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Home start(Intent intent) throws InterruptedException {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        // Both conditions are needed: the dialog hides and the name fills only after the backend
        // reply has been applied.
        waitFor(() -> home.loadingDialog.getVisibility() == View.GONE && home.nameView.length() > 0);
        return home;
    }

    /**
     * Builds the first row through the adapter and joins the requested texts, each followed by
     * '|'; for example, a single id gives "text|".
     */
    private static String row(ListView list, int... ids) {
        View row = list.getAdapter().getView(0, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) row.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    private static ImageView rowImage(ListView list) {
        return list.getAdapter().getView(0, null, list).findViewById(R.id.IVGambar);
    }

    @Test
    public void merchantSeesProfileAndOrdersSwitchesClosedAndOpensAnOrder() throws Exception {
        Home home = start(new Intent(app, Home.class).putExtra("first_start", 1));
        assertEquals("Warung Uji|Jalan Uji 1|" + app.getString(R.string.OthersTodayOpen) + " 08.00 - 21.00",
                home.nameView.getText() + "|" + home.addressView.getText() + "|" + home.openHourView.getText());
        // The centre pixel of the 40-pixel photo must be strongly blue and weakly red, proving the
        // server's image was decoded and shown.
        int pixel = ((BitmapDrawable) home.merchantPhotoView.getDrawable()).getBitmap().getPixel(20, 20);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        assertTrue(home.statusSwitch.isChecked());

        assertEquals(1, home.listOnProgress.getAdapter().getCount());
        assertEquals(app.getString(R.string.StatusLayanan2) + "|2024-05-02 12:30|Andi|Budi|Rp.35.000|",
                row(home.listOnProgress, R.id.TVStatus, R.id.TVTanggal, R.id.TVDriver, R.id.TVUser, R.id.TVHarga));
        // the 40-pixel photo, cut round inside a 4-pixel rim
        assertEquals(48, ((BitmapDrawable) rowImage(home.listOnProgress).getDrawable()).getBitmap().getWidth());

        home.findViewById(R.id.BTCompleted).performClick();
        assertEquals(View.VISIBLE, home.listCompleted.getVisibility());
        assertEquals(app.getString(R.string.StatusLayanan7) + "|Dewi|Rp.1.250.000|", row(home.listCompleted, R.id.TVStatus, R.id.TVUser, R.id.TVHarga));
        // A completed order shows a type icon from mipmap resources rather than a driver photo.
        assertEquals(R.mipmap.tipe_d, shadowOf(rowImage(home.listCompleted).getDrawable()).getCreatedFromResId());
        home.findViewById(R.id.BTOnProgress).performClick();
        assertEquals(View.VISIBLE, home.listOnProgress.getVisibility());

        home.statusSwitch.performClick();
        // The wait ends only on the server's reply text, after which the server's stored status
        // must be "0" and the switch off.
        waitFor(() -> "Merchant tutup".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", server.merchants.get(0).status);
        assertFalse(home.statusSwitch.isChecked());

        // A null view is enough here; the click must open DetailOrder with the row's transaction
        // id 1001.
        home.listOnProgress.performItemClick(null, 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailOrder.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("id_transaksi"));
    }

    @Test
    public void pushAndRefreshReloadWhileInFrontAndUpdateIsOffered() throws Exception {
        // Raising latestVersion above the seeded 50 makes Home show the update dialog once its
        // load finishes.
        server.data.put("latestVersion", "51");
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("first_start", 1)).setup();
        Home home = controller.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.listOnProgress.getAdapter() != null);
        assertEquals(app.getString(R.string.DialogAppNeedUpdate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The server's order becomes status 7 before the push, so the reload moves it into
        // completed. The on-progress adapter is then cleared and completed holds 2 rows.
        server.data.getJSONArray("orders").getJSONObject(0).put("status", "7");
        Intent push = new Intent(app, HelperFCM.class).putExtra("token_fcm", "a3451xyz")
                .putExtra("status_transaction", "7").putExtra("tipe_transaction", "4").putExtra("id_transaction", "1001");
        Robolectric.buildService(HelperFCM.class, push).create().startCommand(0, 1);
        waitFor(() -> home.listOnProgress.getAdapter() == null);
        assertEquals(2, home.listCompleted.getAdapter().getCount());

        server.data.getJSONArray("orders").getJSONObject(0).put("status", "1");
        server.merchants.get(0).name = "Warung Baru";
        // Every hour slot set to "0" makes today read as closed after the refresh.
        for (int h = 0; h < 14; h++) server.merchants.get(0).hours[h] = "0";
        home.findViewById(R.id.BTCompleted).performClick();
        // Refreshing while the completed tab is showing must reload both header and lists and
        // switch back to the on-progress list.
        home.findViewById(R.id.BTRefresh).performClick();
        waitFor(() -> home.listOnProgress.getAdapter() != null && home.nameView.getText().toString().equals("Warung Baru"));
        assertEquals(app.getString(R.string.OthersTodayClosed), home.openHourView.getText().toString());
        assertEquals(app.getString(R.string.StatusLayanan1) + "|", row(home.listOnProgress, R.id.TVStatus));
        assertEquals(View.VISIBLE, home.listOnProgress.getVisibility());

        server.data.getJSONArray("orders").getJSONObject(0).put("status", "2");
        // The push says status 1 while the server holds 2, and the row must show status 2, so the
        // list follows the server's data, not the push extras.
        Robolectric.buildService(HelperFCM.class, push.putExtra("status_transaction", "1")).create().startCommand(0, 1);
        waitFor(() -> home.listOnProgress.getAdapter() != null
                && row(home.listOnProgress, R.id.TVStatus).equals(app.getString(R.string.StatusLayanan2) + "|"));

        // Pausing first means the refresh broadcast arrives while Home is not in front. The sleep
        // and looper idle give any reload time to land before the adapter is checked.
        controller.pause();
        server.data.getJSONArray("orders").getJSONObject(0).put("status", "8");
        app.sendBroadcast(new Intent("OrderOnProcessRefresh"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNotNull(home.listOnProgress.getAdapter());
    }

    @Test
    public void switchRefusedTurnsBackOffAndExpiredSessionSignsOut() throws Exception {
        server.merchants.get(0).status = "0";
        Home home = start(new Intent(app, Home.class));
        assertFalse(home.statusSwitch.isChecked());
        // With the server stopped, the click flips the switch on at once; the failed request then
        // shows the connection error and turns it back off.
        server.stop();
        home.statusSwitch.performClick();
        assertTrue(home.statusSwitch.isChecked());
        waitFor(() -> app.getString(R.string.ErrConnectionUnavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.statusSwitch.isChecked());
        // The reverse direction also reverts: switching off while offline ends with the switch on
        // again.
        home.statusSwitch.setChecked(true);
        home.statusSwitch.performClick();
        waitFor(home.statusSwitch::isChecked);

        server = TestBackend.start(TestBackend.DATA);
        // A new server whose token differs from the stored session makes the next switch request
        // end in sign-out.
        server.merchants.get(0).token = "other";
        home.statusSwitch.performClick();
        waitFor(home::isFinishing);
        assertSignedOut(app, home);

        // A fresh Home after sign-out fails its first load with the server's session message and
        // signs out the same way.
        Home again = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup().get();
        waitFor(again::isFinishing);
        assertEquals(BackendServer.MSG_SESSION, ShadowToast.getTextOfLatestToast());
        assertSignedOut(app, again);
    }

    @Test
    public void sideMenuOpensScreensAndBackClosesItBeforeAskingToLeave() throws Exception {
        Home home = start(new Intent(app, Home.class));
        home.findViewById(R.id.BTMenu).performClick();
        assertEquals(View.VISIBLE, Home.sideMenu.getVisibility());
        assertEquals("Warung Uji", ((TextView) Home.sideMenu.findViewById(R.id.TVJudul)).getText().toString());
        // The first back press only closes an open menu; the second asks whether to leave.
        home.onBackPressed();
        assertFalse(Home.sideMenu.isActivated());

        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.HomeDialogCloseApp), shadowOf(ask).getMessage().toString());
        // Choosing the negative button keeps Home running.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(home.isFinishing());

        // Opening EditMenu from position 2 closes the menu but keeps Home; EditProfile at position
        // 1 finishes Home.
        assertEquals(EditMenu.class.getName(), clickMenuItem(home, 2).getComponent().getClassName());
        assertFalse(Home.sideMenu.isActivated());
        assertFalse(home.isFinishing());
        assertEquals(EditProfile.class.getName(), clickMenuItem(home, 1).getComponent().getClassName());
        assertTrue(home.isFinishing());

        // A new instance is needed because the previous Home is already finishing; the positive
        // button finishes it.
        Home other = start(new Intent(app, Home.class));
        other.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
    }

    @Test
    public void contactDialogCallsTextsWhatsappsAndMails() throws Exception {
        Home home = start(new Intent(app, Home.class));
        // Position 3 opens the contact dialog; item 0 first asks for CALL_PHONE.
        clickMenuItem(home, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, delivering the result with request code 1 makes Home place the
        // ACTION_CALL to the support number.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+6281200000000", call.getAction() + " " + call.getDataString());

        // SMS, then WhatsApp while not installed (SMS), then installed
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp.w4b";
        // Items 1 and 2 both fall back to the SMS composer while the com.whatsapp.w4b package is
        // missing.
        for (int item : new int[]{1, 2}) {
            clickMenuItem(home, 3);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            assertEquals("vnd.android-dir/mms-sms", shadowOf(home).getNextStartedActivity().getType());
        }
        // Once that package is installed, item 2 opens the WhatsApp send link instead.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        clickMenuItem(home, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("https://api.whatsapp.com/send?phone=+6281200000000", shadowOf(home).getNextStartedActivity().getDataString());

        clickMenuItem(home, 3);
        // Item 3 wraps an ACTION_SEND mail intent in a chooser, with the support address as the
        // first recipient.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + mail.getAction());
        assertEquals("info@merchant.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
