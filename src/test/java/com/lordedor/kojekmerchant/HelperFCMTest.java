/*
 * Drives the HelperFCM service under Robolectric with push-message extras, then checks the
 * notification it posts and the refresh broadcast it sends. deliver builds one message and runs a
 * single start command. assertPosted then reads the notification stored under id 9001 and the last
 * broadcast the application shadow recorded, so each check sees what the most recent delivery
 * left. The tests map status and type codes to title and text strings. They also confirm that a
 * message that doesn't match leaves both the notification list and the broadcast list empty.
 */
package com.lordedor.kojekmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class HelperFCMTest {
    /**
     * Both fields come from the same Robolectric application, so notifications the service posts
     * show up in this shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

    private void deliver(String token, String status, String type) {
        // Every message carries transaction id T7, which assertPosted uses as the format argument
        // of the text string.
        Intent message = new Intent(app, HelperFCM.class).putExtra("token_fcm", token)
                .putExtra("status_transaction", status).putExtra("tipe_transaction", type)
                .putExtra("id_transaction", "T7");
        // create followed by startCommand runs the service's start path once, on the test thread,
        // before deliver returns.
        Robolectric.buildService(HelperFCM.class, message).create().startCommand(0, 1);
    }

    /**
     * Only id 9001 and the newest broadcast are read, so a loop can call this after each delivery;
     * a repeated id replaces the earlier notification instead of adding one.
     */
    private void assertPosted(int title, int text, String broadcast) {
        Notification n = notifications.getNotification(9001);
        assertEquals(app.getString(title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(text, "T7"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier deliveries stay in the list, which is why only the last entry is
        // compared.
        assertEquals(broadcast, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void orderTakenMessagePostsNotificationToHomeAndRefreshes() {
        deliver("a3451xyz", "1", "4");
        Notification n = notifications.getNotification(9001);
        assertEquals("notifikasi_merchant_kojek", n.getChannelId());
        // Checking both the notification's channel id and the manager means the service must
        // register the channel, not just name it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("notifikasi_merchant_kojek"));
        assertEquals(Home.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The tap intent carries the incoming id_transaction value under a different key,
        // id_transaksi, which is the key Home reads.
        assertEquals("T7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("id_transaksi"));
        assertPosted(R.string.NotifDriverTersediaTitle, R.string.NotifDriverTersediaText, "OrderTakenRefresh");
    }

    @Test
    public void eachStatusPostsItsTitleAndText() {
        // Each row is status code, title string and text string; all are sent with type 4.
        int[][] cases = {
                {7, R.string.NotifLayananSelesaiTitle, R.string.NotifLayananSelesaiText},
                {8, R.string.NotifCancelByDriverTitle, R.string.NotifCancelByDriverText},
                {9, R.string.NotifCancelByUserTitle, R.string.NotifCancelByUserText}};
        for (int[] c : cases) {
            deliver("a3451xyz", String.valueOf(c[0]), "4");
            assertPosted(c[1], c[2], "OrderOnProcessRefresh");
        }
        // Status 2 is the one case whose text depends on the type: type 4 and type 5 select
        // different text strings under the same title.
        deliver("a3451xyz", "2", "4");
        assertPosted(R.string.NotifDriverTibaTitle, R.string.NotifDriverTibaText4, "OrderOnProcessRefresh");
        deliver("a3451xyz", "2", "5");
        assertPosted(R.string.NotifDriverTibaTitle, R.string.NotifDriverTibaText5, "OrderOnProcessRefresh");
    }

    @Test
    public void otherMarkerOrStatusPostsNothing() {
        // Each message differs from a posting one in a single field: the token without its leading
        // "a", status 3, and a shorter token. None of them may post or broadcast.
        deliver("3451xyz", "1", "4");
        deliver("a3451xyz", "3", "4");
        deliver("a34", "1", "4");
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
