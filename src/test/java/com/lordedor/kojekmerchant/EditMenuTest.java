/*
 * Tests the menu editor against a test backend whose first merchant's menus are read and changed
 * directly through server.merchants. setUp saves a session through EditProfileTest.start, gives
 * the first menu a 30-pixel PNG photo, opens EditMenu and waits until the items, that photo and
 * the category names are loaded. Tests read list rows through the adapter, tap rows to get option
 * dialogs, and fill the add/edit form. They then wait for the list to reach the expected length
 * with the loading view hidden.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static com.lordedor.kojekmerchant.EditProfileTest.decode;
import static com.lordedor.kojekmerchant.EditProfileTest.pick;
import static com.lordedor.kojekmerchant.EditProfileTest.png;
import static com.lordedor.kojekmerchant.EditProfileTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.ui.DatabaseHelper;
import backend.BackendServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give real pixel data, which the photo rotation and size checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditMenuTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private List<BackendServer.Menu> menus;
    private EditMenu em;

    @Before
    public void setUp() throws Exception {
        server = start(app);
        menus = server.merchants.get(0).menus;
        menus.get(0).photo = png(30);
        em = Robolectric.buildActivity(EditMenu.class, new Intent(app, EditMenu.class)).setup().get();
        // All three must be loaded before a test begins, because the rows, the first row's photo
        // frame and the category picker depend on them.
        waitFor(() -> em.menuItems != null && em.menuItems[0].photo != null && em.categoryNames != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Name, price, category, status, status colour and photo frame of a list row. */
    private String row(int position) {
        // Calls getView with no view to reuse, so the row is bound from the adapter's current
        // data.
        View v = em.menuAdapter.getView(position, null, em.menuListView);
        TextView status = v.findViewById(R.id.TVStatus);
        // Colours are appended as int values, so expectations such as Color.BLUE compare ARGB
        // integers.
        return ((TextView) v.findViewById(R.id.TVNama)).getText() + " " + ((TextView) v.findViewById(R.id.TVHarga)).getText()
                + " " + ((TextView) v.findViewById(R.id.TVKategori)).getText() + " " + status.getText() + " "
                + status.getCurrentTextColor() + (v.findViewById(R.id.IVFrame).getVisibility() == View.VISIBLE ? " photo" : "");
    }

    private ShadowAlertDialog tap(int position) {
        // performItemClick goes through the list's item click listener, and the dialog that opens
        // is then the latest AlertDialog.
        em.menuListView.performItemClick(null, position, position);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String items(ShadowAlertDialog dialog) {
        return Arrays.toString(dialog.getItems());
    }

    private void fill(String name, String description, String price) {
        em.nameEdit.setText(name);
        em.descriptionEdit.setText(description);
        em.priceEdit.setText(price);
        em.findViewById(R.id.BTAddMenu).performClick();
    }

    private void awaitRows(int rows) throws InterruptedException {
        // Waits both for the row count and for the loading view to hide, so assertions never read
        // a list in the middle of a reload.
        waitFor(() -> em.menuItems.length == rows && em.findViewById(R.id.DialogLoading).getVisibility() == View.GONE);
    }

    @Test
    public void editMenuListsAndAdds() throws Exception {
        // An available row shows blue status text with the photo frame; the unavailable one shows
        // red with no frame.
        assertEquals("Nasi Goreng Rp. 12.500 #Makanan Status : Tersedia " + Color.BLUE + " photo", row(0));
        assertEquals("Es Teh Rp. 5.000 #Minuman Status : Tidak Tersedia " + Color.RED, row(1));
        em.findViewById(R.id.BTTambahMenu).performClick();
        em.categoryEdit.performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[Makanan, Minuman]", items(picker));
        // Item 1 picks the second category, which the saved menu records as categoryId 2.
        picker.clickOnItem(1);
        fill("Jus Jeruk", "Segar", "8000");
        awaitRows(3);
        assertEquals(app.getString(R.string.EditMenuTVJudul), em.titleText.getText().toString());
        // A new menu awaits validation and its status uses the colour 0xFFFF8000.
        assertEquals("Jus Jeruk Rp. 8.000 #Minuman Status : Menunggu Validasi " + 0xFFFF8000, row(2));
        // The new menu was saved without a photo, so the backend stores null.
        assertEquals("2 null", menus.get(2).categoryId + " " + menus.get(2).photo);
        // A row awaiting validation offers only edit and delete, with no availability toggle.
        assertEquals("[Ubah Menu, Hapus Menu]", items(tap(2)));
    }

    @Test
    public void rowOptionsStokDeleteAndAnswerNine() throws Exception {
        ShadowAlertDialog options = tap(0);
        // An available row's third option sets it unavailable, and an unavailable row's third
        // option sets it available. The backend statuses then read 0 and 1.
        assertEquals("[Ubah Menu, Hapus Menu, Set Tidak Tersedia]", items(options));
        options.clickOnItem(2);
        waitFor(() -> row(0).contains("Tidak Tersedia"));
        options = tap(1);
        assertEquals("[Ubah Menu, Hapus Menu, Set Tersedia]", items(options));
        options.clickOnItem(2);
        waitFor(() -> row(1).contains(": Tersedia"));
        assertEquals("0 1", menus.get(0).status + " " + menus.get(1).status);

        tap(1).clickOnItem(1);
        // Delete asks for confirmation first, and the backend keeps both menus until the positive
        // button is pressed.
        assertEquals("Hapus menu Es Teh?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, menus.size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows(1);
        assertEquals(1, menus.size());

        // A changed backend token invalidates the session. The next request must open SignIn,
        // toast the session message and reset the third stored field, first saved as "tok1", to
        // "0".
        server.merchants.get(0).token = "tok2";
        tap(0).clickOnItem(2);
        waitFor(() -> shadowOf(em).peekNextStartedActivity() != null);
        assertEquals(SignIn.class.getName(), shadowOf(em).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BackendServer.MSG_SESSION, ShadowToast.getTextOfLatestToast());
        assertEquals("0", new DatabaseHelper(app).loadData()[2]);
    }

    @Test
    public void editSavesUnderTheRowsId() throws Exception {
        // Option 0 opens the form filled from the row: the name, the category name, the
        // description and the plain price 12500.
        tap(0).clickOnItem(0);
        assertEquals("Nasi Goreng Makanan Pedas 12500", em.nameEdit.getText() + " " + em.categoryEdit.getText()
                + " " + em.descriptionEdit.getText() + " " + em.priceEdit.getText());
        fill("Nasi Uduk", "Gurih", "15000");
        awaitRows(2);
        BackendServer.Menu edited = menus.get(0);
        // The edit keeps the row's id 1 and category 1, and the old 30-pixel photo stays because
        // no new one was picked.
        assertEquals("1 Nasi Uduk 1 15000", edited.id + " " + edited.name + " " + edited.categoryId + " " + edited.price);
        assertEquals(30, decode(edited.photo).getWidth());
    }

    @Test
    public void formChecksPhotoAndBack() throws Exception {
        em.findViewById(R.id.BTTambahMenu).performClick();
        // An empty price gives the form-empty toast. The prices 99 and 9999999999 are refused too,
        // making three toasts and adding no row.
        fill("Kopi", "Hitam", "");
        assertEquals(app.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());
        em.categoryEdit.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        fill("Kopi", "Hitam", "99");
        fill("Kopi", "Hitam", "9999999999");
        assertEquals(3, ShadowToast.shownToastCount());

        // A 100-pixel pick is shown 150 tall. After rotation pixel (10, 140) is blue, so the blue
        // right half now lies at the bottom, and the backend receives a photo 150 pixels high.
        pick(em, 100);
        em.rotateButton.performClick();
        assertEquals(Color.BLUE, em.menuPhoto.getPixel(10, 140));
        fill("Kopi", "Hitam", "100");
        awaitRows(3);
        assertEquals(150, decode(menus.get(2).photo).getHeight());

        em.findViewById(R.id.BTTambahMenu).performClick();
        // Back while the form is open returns to the list instead of leaving; only the header back
        // button then finishes the screen.
        em.onBackPressed();
        assertEquals(View.VISIBLE, em.findViewById(R.id.RLListMenu).getVisibility());
        em.findViewById(R.id.inc_header).findViewById(R.id.BTBack).performClick();
        assertTrue(em.isFinishing());
    }
}
