/*
 * Drives the SignUpMenu screen against the local BackendServer and checks both what the screen
 * shows and what the server stored. Every test must start with open(), which starts the server
 * that tearDown stops. fillForm and confirm act on the dialog Robolectric reports as latest, so
 * each one assumes the step before it opened that dialog.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpMenuTest {

    private BackendServer server;

    @After
    public void tearDown() { server.stop(); }

    /**
     * Merchant 1 with token "tok1" matches the token TestBackend.start writes onto the first
     * merchant, so the server accepts the session. Tipe "4" selects the type-4 categories.
     */
    private SignUpMenu open(String data) throws Exception {
        server = TestBackend.start(data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpMenu.class)
                .putExtra("id_merchant", "1").putExtra("token", "tok1").putExtra("tipe", "4");
        SignUpMenu a = Robolectric.buildActivity(SignUpMenu.class, intent).setup().get();
        waitFor(() -> a.categoryIds != null && a.loadingLayout.getVisibility() == View.GONE);
        return a;
    }

    /**
     * Item 0 of the category chooser is id 1 for type 4 in TestBackend.DATA. The final press makes
     * every call a full submit attempt.
     */
    private static void fillForm(SignUpMenu a, String price) {
        a.nameField.setText("Sate Ayam");
        a.categoryField.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        a.descriptionField.setText("Sepuluh tusuk");
        a.priceField.setText(price);
        a.findViewById(R.id.BTAddMenu).performClick();
    }

    /**
     * Idling the main looper runs what the click posted before the caller looks at the result.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addedMenuIsListedWithPriceAndPhotoThenDoneShowsTheMessageAndOpensSignIn() throws Exception {
        // The renamed key leaves the merchant with no menus, since the server reads only "menus".
        // The done button is expected to stay hidden until a menu exists.
        SignUpMenu a = open(TestBackend.DATA.replace("menus:[", "menus:[],oldMenus:["));
        assertEquals(View.GONE, a.doneButton.getVisibility());
        a.findViewById(R.id.BTTambahMenu).performClick();
        SignUpTest.pickImage(a, R.id.IBFotoMenu);
        fillForm(a, "Rp 12.500");
        waitFor(() -> a.menuItems != null && a.menuItems[0].photo != null);

        BackendServer.Menu menu = server.merchants.get(0).menus.get(0);
        // The typed "Rp 12.500" is expected to reach the server as plain "12500", with a photo
        // stored.
        assertEquals("Sate Ayam|1|Sepuluh tusuk|12500|true", String.join("|", menu.name, menu.categoryId, menu.description,
                menu.price, String.valueOf(menu.photo != null)));
        View row = a.menuList.getChildAt(0);
        assertEquals("Rp. 12.500", ((TextView) row.findViewById(R.id.TVHarga)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.IVFrame).getVisibility());

        assertEquals(View.VISIBLE, a.doneButton.getVisibility());
        a.doneButton.performClick();
        confirm();
        // The first confirm sends the done request, which the server answers with MSG_CHECKED.
        // Confirming the dialog that shows this answer is what opens SignIn.
        waitFor(() -> BackendServer.MSG_CHECKED.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Drops intents queued earlier, so the assertion below sees only what the second confirm
        // started.
        shadowOf(a).clearNextStartedActivities();
        confirm();
        assertEquals(SignIn.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addFormRefusesEmptyFieldsAndPricesUnder100ThenPostsWithoutPhoto() throws Exception {
        SignUpMenu a = open(TestBackend.DATA);
        a.findViewById(R.id.BTTambahMenu).performClick();
        a.findViewById(R.id.BTAddMenu).performClick();
        assertEquals(a.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A 99 price and a ten-digit price are each refused with the empty-form toast, one toast
        // apiece, and leave the server's two menus untouched. A price of 100 is accepted below.
        fillForm(a, "99");
        fillForm(a, "9999999999");
        assertEquals(a.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(2, server.merchants.get(0).menus.size());

        fillForm(a, "100");
        waitFor(() -> a.menuItems.length == 3);
        // No image was picked this time, so the third menu has no photo.
        assertNull(server.merchants.get(0).menus.get(2).photo);
        assertEquals(View.VISIBLE, a.listLayout.getVisibility());

        // No category is picked in this second form, so the earlier choice is expected not to
        // carry over and the submit is refused.
        a.findViewById(R.id.BTTambahMenu).performClick();
        a.nameField.setText("Es Jeruk");
        a.descriptionField.setText("Dingin");
        a.priceField.setText("5000");
        ShadowToast.reset();
        a.findViewById(R.id.BTAddMenu).performClick();
        assertEquals(a.getString(R.string.ErrFormEmpty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowDeleteAsksThenDeletes() throws Exception {
        SignUpMenu a = open(TestBackend.DATA);
        waitFor(() -> a.menuList.getChildCount() == 2);
        // Row 0 is Nasi Goreng, whose name fills the confirmation text. After confirming, only Es
        // Teh is left on the server.
        a.menuList.getChildAt(0).findViewById(R.id.BTDelete).performClick();
        assertEquals(a.getString(R.string.SignUpMenuDialogHapusMenu, "Nasi Goreng"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor(() -> a.menuItems.length == 1);
        assertEquals("Es Teh", server.merchants.get(0).menus.get(0).name);
    }

    @Test
    public void backInTheFormReturnsToTheListAndOnTheListOnlyToasts() throws Exception {
        SignUpMenu a = open(TestBackend.DATA);
        a.findViewById(R.id.BTTambahMenu).performClick();
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.listLayout.getVisibility());
        assertEquals(View.GONE, a.addMenuLayout.getVisibility());

        a.onBackPressed();
        assertEquals(a.getString(R.string.SignUpMenuDialogAntiBack), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
