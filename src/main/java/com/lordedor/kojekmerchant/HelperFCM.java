/*
 * Turns incoming push messages about merchant orders into system notifications and in-app refresh
 * broadcasts. The overridden a reads the token, status, type and transaction id out of the message
 * and filters on a fixed slice of the token. It then passes status, type and id to
 * showOrderNotification. That method switches on the numeric status, and each handled case does
 * four things: it builds an intent to Home carrying the id, makes sure the notification channel
 * exists on Android 8.0 and later, posts a notification under one fixed id, and sends a broadcast.
 * Statuses without a case produce nothing.
 */
package com.lordedor.kojekmerchant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import c.c.b.u.b_2;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Holds no fields, so each message is handled on its own and nothing carries over between calls.
 */
public class HelperFCM extends FirebaseMessagingService {

    public HelperFCM() { }

    /**
     * Each value goes through String.valueOf, so a missing key becomes the text "null" instead of
     * a null reference. Any exception, whether from the filter or from showOrderNotification,
     * lands in the empty catch and the message is dropped.
     */
    @Override
    public void a(b_2 remoteMessage) {
        try {
            // Only messages whose token carries the expected marker are handled
            if(String.valueOf(remoteMessage.e().get("token_fcm")).substring(1, 5).equals("3451")){
                showOrderNotification(
                    String.valueOf(remoteMessage.e().get("status_transaction")),
                    String.valueOf(remoteMessage.e().get("tipe_transaction")),
                    String.valueOf(remoteMessage.e().get("id_transaction"))
                );
            }
        } catch (Exception e) { }
    }
    /**
     * Parses transactionStatus as an int, so a non-numeric status such as "null" throws back into
     * a's catch before anything is shown. Handled statuses are 1, 2, 7, 8 and 9. Status 1
     * broadcasts OrderTakenRefresh and the other four broadcast OrderOnProcessRefresh. Any other
     * value falls out of the switch with no notification and no broadcast.
     */
    public final void showOrderNotification(String transactionStatus, String transactionType, String idTransaction){
        // Declared once outside the switch and assigned afresh in each case, so no case relies on
        // another having run.
        PendingIntent pendingIntent;
        NotificationManager notifyManager;
        NotificationCompat.Builder notifyBuilder;
        switch (Integer.parseInt(transactionStatus)){
            //Order Taken
            case 1:
                // REORDER_TO_FRONT brings an existing Home instance forward instead of stacking a
                // new one; the transaction id travels under the extra key id_transaksi.
                Intent HomeActivityFromNotif = new Intent(this, Home.class);
                HomeActivityFromNotif.putExtra("id_transaksi", idTransaction);
                HomeActivityFromNotif.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Every case uses request code 0 and the same target, so all of them resolve to
                // one PendingIntent and FLAG_UPDATE_CURRENT overwrites its extras. Tapping the
                // notification therefore opens Home with the most recently delivered id.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 , HomeActivityFromNotif, PendingIntent.FLAG_UPDATE_CURRENT);
                // getSystemService may return null, which is why both the channel creation and the
                // notify call below are guarded.
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Channels exist only from API 26. On older versions the channel id given to the
                // builder is ignored, and setDefaults below drives sound, vibration and lights.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // IMPORTANCE_HIGH lets the notification sound and appear as a heads-up.
                    // Creating a channel again with an existing id leaves settings the user has
                    // changed in place, so repeating this on every message does not reset them.
                    NotificationChannel mChannel = new NotificationChannel("notifikasi_merchant_kojek","Notifikasi Merchant Lintas",NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("Your Millennial Needs");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    // The pattern reads: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000
                    // ms.
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    if (notifyManager != null) {
                        notifyManager.createNotificationChannel(mChannel);
                    }
                }
                // This id must match the channel created above, or on API 26 and later the
                // notification is not posted.
                notifyBuilder = new NotificationCompat.Builder(this, "notifikasi_merchant_kojek");
                notifyBuilder.setContentTitle(getResources().getString(R.string.NotifDriverTersediaTitle));
                notifyBuilder.setContentText(getResources().getString(R.string.NotifDriverTersediaText, idTransaction));
                notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                notifyBuilder.setContentIntent(pendingIntent);
                // 7 is DEFAULT_SOUND | DEFAULT_VIBRATE | DEFAULT_LIGHTS (1 + 2 + 4), which governs
                // alerting below API 26.
                notifyBuilder.setDefaults(7);
                notifyBuilder.setAutoCancel(true);
                if (notifyManager != null) {
                    // All cases post under id 9001, so a new order event replaces whatever order
                    // notification is showing rather than adding another.
                    notifyManager.notify(9001, notifyBuilder.build());
                }
                // ================================================================================= Broadcast Intent
                sendBroadcast(new Intent("OrderTakenRefresh"));
                break;
            //Order On Process
            case 2:
                // Same intent, PendingIntent and channel setup as status 1; only the texts and the
                // broadcast action differ.
                Intent HomeActivityFromNotif2 = new Intent(this, Home.class);
                HomeActivityFromNotif2.putExtra("id_transaksi", idTransaction);
                HomeActivityFromNotif2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 , HomeActivityFromNotif2, PendingIntent.FLAG_UPDATE_CURRENT);
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel("notifikasi_merchant_kojek","Notifikasi Merchant Lintas",NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("Your Millennial Needs");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    if (notifyManager != null) {
                        notifyManager.createNotificationChannel(mChannel);
                    }
                }
                // content starts empty, so a transaction type other than 4 or 5 still posts a
                // notification, with the title and an empty body.
                String content = "";
                String title = getResources().getString(R.string.NotifDriverTibaTitle);
                // transactionType is parsed only in this case. For status 2, a type of "null"
                // throws, is caught in a, and no notification or broadcast follows. For the other
                // statuses the type is never read.
                switch (Integer.parseInt(transactionType)){
                    case 4:
                        content = getResources().getString(R.string.NotifDriverTibaText4, idTransaction);
                        break;
                    case 5:
                        content = getResources().getString(R.string.NotifDriverTibaText5, idTransaction);
                        break;
                }
                notifyBuilder = new NotificationCompat.Builder(this, "notifikasi_merchant_kojek");
                notifyBuilder.setContentTitle(title);
                notifyBuilder.setContentText(content);
                notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                notifyBuilder.setContentIntent(pendingIntent);
                notifyBuilder.setDefaults(7);
                notifyBuilder.setAutoCancel(true);
                if (notifyManager != null) {
                    notifyManager.notify(9001, notifyBuilder.build());
                }
                // ================================================================================= Broadcast Intent
                sendBroadcast(new Intent("OrderOnProcessRefresh"));
                break;
            //Order Cancel By User
            case 9:
                // Status 9 follows the status 1 flow with the cancel-by-user texts, but broadcasts
                // OrderOnProcessRefresh like status 2.
                Intent HomeActivityFromNotif3 = new Intent(this, Home.class);
                HomeActivityFromNotif3.putExtra("id_transaksi", idTransaction);
                HomeActivityFromNotif3.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 , HomeActivityFromNotif3, PendingIntent.FLAG_UPDATE_CURRENT);
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel("notifikasi_merchant_kojek","Notifikasi Merchant Lintas",NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("Your Millennial Needs");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    if (notifyManager != null) {
                        notifyManager.createNotificationChannel(mChannel);
                    }
                }
                notifyBuilder = new NotificationCompat.Builder(this, "notifikasi_merchant_kojek");
                notifyBuilder.setContentTitle(getResources().getString(R.string.NotifCancelByUserTitle));
                notifyBuilder.setContentText(getResources().getString(R.string.NotifCancelByUserText, idTransaction));
                notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                notifyBuilder.setContentIntent(pendingIntent);
                notifyBuilder.setDefaults(7);
                notifyBuilder.setAutoCancel(true);
                if (notifyManager != null) {
                    notifyManager.notify(9001, notifyBuilder.build());
                }
                // ================================================================================= Broadcast Intent
                sendBroadcast(new Intent("OrderOnProcessRefresh"));
                break;
            //Order Cancel By Driver
            case 8:
                // Status 8 differs from status 9 only in its title and text resources. Both
                // broadcast the same action, so receivers cannot tell them apart from the action
                // alone.
                Intent HomeActivityFromNotif4 = new Intent(this, Home.class);
                HomeActivityFromNotif4.putExtra("id_transaksi", idTransaction);
                HomeActivityFromNotif4.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 , HomeActivityFromNotif4, PendingIntent.FLAG_UPDATE_CURRENT);
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel("notifikasi_merchant_kojek","Notifikasi Merchant Lintas",NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("Your Millennial Needs");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    if (notifyManager != null) {
                        notifyManager.createNotificationChannel(mChannel);
                    }
                }
                notifyBuilder = new NotificationCompat.Builder(this, "notifikasi_merchant_kojek");
                notifyBuilder.setContentTitle(getResources().getString(R.string.NotifCancelByDriverTitle));
                notifyBuilder.setContentText(getResources().getString(R.string.NotifCancelByDriverText, idTransaction));
                notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                notifyBuilder.setContentIntent(pendingIntent);
                notifyBuilder.setDefaults(7);
                notifyBuilder.setAutoCancel(true);
                if (notifyManager != null) {
                    notifyManager.notify(9001, notifyBuilder.build());
                }
                // ================================================================================= Broadcast Intent
                sendBroadcast(new Intent("OrderOnProcessRefresh"));
                break;
            //Order Done
            case 7:
                // Status 7 takes the same path with the NotifLayananSelesai texts and also
                // broadcasts OrderOnProcessRefresh.
                Intent HomeActivityFromNotif5 = new Intent(this, Home.class);
                HomeActivityFromNotif5.putExtra("id_transaksi", idTransaction);
                HomeActivityFromNotif5.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 , HomeActivityFromNotif5, PendingIntent.FLAG_UPDATE_CURRENT);
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel("notifikasi_merchant_kojek","Notifikasi Merchant Lintas",NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("Your Millennial Needs");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    if (notifyManager != null) {
                        notifyManager.createNotificationChannel(mChannel);
                    }
                }
                notifyBuilder = new NotificationCompat.Builder(this, "notifikasi_merchant_kojek");
                notifyBuilder.setContentTitle(getResources().getString(R.string.NotifLayananSelesaiTitle));
                notifyBuilder.setContentText(getResources().getString(R.string.NotifLayananSelesaiText, idTransaction));
                notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                notifyBuilder.setContentIntent(pendingIntent);
                notifyBuilder.setDefaults(7);
                notifyBuilder.setAutoCancel(true);
                if (notifyManager != null) {
                    notifyManager.notify(9001, notifyBuilder.build());
                }
                // ================================================================================= Broadcast Intent
                sendBroadcast(new Intent("OrderOnProcessRefresh"));
                break;
        }
    }
}
