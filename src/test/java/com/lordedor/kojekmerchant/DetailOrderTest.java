/*
 * Tests the order detail screen against a running test backend. Each test opens it with an
 * id_transaksi extra and waits until the loading view is gone, then reads the text views, the HTML
 * loaded into the web view and the photo. Backend data is edited in place and the refresh button
 * is used to show that the screen reloads it. An unknown id and a replaced session token check the
 * error paths.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import backend.BackendServer;

import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailOrderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = HomeTest.startBackend(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DetailOrder open(String id) throws InterruptedException {
        DetailOrder detail = Robolectric.buildActivity(DetailOrder.class, new Intent(app, DetailOrder.class).putExtra("id_transaksi", id)).setup().get();
        // The loading view turning GONE signals that the first response was handled; every view is
        // read only after this.
        waitFor(() -> detail.loadingDialog.getVisibility() == View.GONE);
        return detail;
    }

    /**
     * Joins the six text fields with "|" so one assertion covers status, date, driver, user, price
     * and note, in that order.
     */
    private static String shown(DetailOrder d) {
        return String.join("|", d.statusText.getText(), d.dateText.getText(), d.driverNameText.getText(),
                d.userNameText.getText(), d.priceText.getText(), d.noteText.getText());
    }

    // The item table's text, cell by cell
    private static String page(DetailOrder d) {
        // Takes the HTML last passed to loadDataWithBaseURL, replaces every tag with a space and
        // collapses the whitespace. For example, "<td>2</td><td>Nasi</td>" becomes "2 Nasi".
        return shadowOf(d.detailWebView).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ");
    }

    private static WebResourceRequest link(String url) {
        // A minimal main-frame GET request that carries only a URL, so the screen's WebViewClient
        // can be asked directly how it treats a link.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void orderShowsItsDetailItemsAndDriverAndDialsTelLinks() throws Exception {
        DetailOrder detail = open("1001");
        assertEquals(app.getString(R.string.DetailOrderHeaderJudul, "1001"), ((TextView) detail.findViewById(R.id.TVJudul)).getText().toString());
        // Prices are shown with dot thousands separators after "Rp.", and this order's note field
        // reads "-".
        assertEquals(app.getString(R.string.StatusLayanan2) + "|2024-05-02 12:30|Andi|Budi|Rp.35.000|-", shown(detail));
        assertEquals("Jumlah Nama Harga 2 Nasi 25.000 1 Teh 10.000 Total Rp. 35.000", page(detail));
        // The photo arrives asynchronously, so the test polls until a decoded bitmap 48 pixels
        // wide is displayed.
        waitFor(() -> detail.photoView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) detail.photoView.getDrawable()).getBitmap().getWidth() == 48);

        WebViewClient client = shadowOf(detail.detailWebView).getWebViewClient();
        // A tel: link is consumed (true) and becomes an ACTION_DIAL intent with the same URI. The
        // https link returns false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(detail.detailWebView, link("tel:081234567890")));
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:081234567890", dial.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(detail.detailWebView, link("https://example.com/")));

        // Clearing the driver of the backend's first order and then refreshing must empty the
        // driver name and show the tipe_d icon instead of a photo.
        server.data.getJSONArray("orders").getJSONObject(0).put("driver", "");
        detail.findViewById(R.id.BTRefresh).performClick();
        waitFor(() -> detail.driverNameText.getText().length() == 0);
        // The sleep and the looper drain let work posted by the earlier load run before the icon
        // is checked.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.tipe_d, shadowOf(detail.photoView.getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.BTBack).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void doneOrderShowsNoteAndTypeIconAndRefreshReloads() throws Exception {
        DetailOrder detail = open("1003");
        assertEquals(app.getString(R.string.StatusLayanan7) + "|2024-05-01 19:10|Rudi|Dewi|Rp.1.250.000|Tanpa sambal", shown(detail));
        assertEquals("Jumlah Nama Harga 100 Nasi 1.250.000 Total Rp. 1.250.000", page(detail));
        assertEquals(R.mipmap.tipe_d, shadowOf(detail.photoView.getDrawable()).getCreatedFromResId());

        // Gives the second backend order status 8 and an empty note. After the refresh, the note
        // falls back to "-" and the status text becomes StatusLayanan8.
        server.data.getJSONArray("orders").getJSONObject(1).put("status", "8").put("note", "");
        detail.findViewById(R.id.BTRefresh).performClick();
        waitFor(() -> detail.noteText.getText().toString().equals("-"));
        assertEquals(app.getString(R.string.StatusLayanan8), detail.statusText.getText().toString());
    }

    @Test
    public void refusedOrderToastsAndExpiredSessionSignsOut() throws Exception {
        // An id the backend does not know produces a toast but keeps the screen open.
        DetailOrder missing = open("9999");
        assertEquals("Pesanan tidak ditemukan", ShadowToast.getTextOfLatestToast());
        assertFalse(missing.isFinishing());

        // Replacing the token on the backend invalidates the app's saved session. The screen must
        // then show the session message and sign out, as HomeTest checks.
        server.merchants.get(0).token = "other";
        DetailOrder expired = open("1001");
        assertEquals(BackendServer.MSG_SESSION, ShadowToast.getTextOfLatestToast());
        HomeTest.assertSignedOut(app, expired);
    }
}
