/*
 * Shows one order's details for the logged-in merchant and fills the screen from a single server
 * reply. onCreate reads the merchant id and token from the local session store and the transaction
 * id from the launching intent, then starts OrderDetailTask. That task posts the three values as a
 * multipart form and, on res_code 1, fills the text views and renders the item list as HTML in a
 * WebView before starting DriverPhotoTask. DriverPhotoTask uses the driverId saved from that reply
 * to fetch the driver's picture and, when one comes back, shows it round-cropped in place of the
 * type icon. Res_code 9 instead wipes the stored session and sends the user to SignIn.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DatabaseHelper;
import app.ui.CrashHandler;
import app.ui.DetailOrderLongClickListener;
import app.ui.DetailOrderWebViewClient;
import app.ui.ImageLoader;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import java.util.Locale;

import org.json.JSONObject;

public class DetailOrder extends AppCompatActivity {
    /**
     * Opened, read and closed around each use; onCreate loads the login from it and res_code 9
     * clears it.
     */
    public DatabaseHelper sessionManager = new DatabaseHelper(this);
    /**
     * Serves both server calls: postForm for the order and loadImage for the driver photo.
     */
    public ImageLoader apiClient = new ImageLoader(this);
    public TextView statusText;
    public TextView dateText;
    public TextView driverNameText;
    public TextView userNameText;
    public TextView priceText;
    public TextView noteText;
    public WebView detailWebView;
    /**
     * Written by DriverPhotoTask on its background thread and read in its onPostExecute.
     */
    public Bitmap driverPhoto = null;
    public ImageView photoView;
    public RelativeLayout loadingDialog;
    /**
     * Both come from the stored login: index 0 of loadData's result is the merchant id and index 2
     * is the token.
     */
    public String merchantId;
    public String token;
    /**
     * Taken from the launching intent's id_transaksi extra and also shown in the header title.
     */
    public String transactionId;
    /**
     * Set from the order reply and read by DriverPhotoTask, which is started only after it is set.
     */
    public String driverId;

    @SuppressLint({"StaticFieldLeak"})
    public class OrderDetailTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            // The overlay stays until onPostExecute hides it or the user taps it away.
            DetailOrder.this.loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            // Any failure while building or sending the request returns the empty string, which
            // onPostExecute cannot parse, so the screen keeps its previous content.
            String result = "";
            try {
                String postKey = "?cmd=psfgdte53hwui";
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("id_merchant", new StringBody(DetailOrder.this.merchantId));
                requestParams.addPart("token", new StringBody(DetailOrder.this.token));
                requestParams.addPart("id_transaksi", new StringBody(DetailOrder.this.transactionId));
                result = DetailOrder.this.apiClient.postForm(postKey, requestParams);
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Hidden before parsing so the overlay clears even when the reply is not JSON.
                DetailOrder.this.loadingDialog.setVisibility(View.GONE);
                JSONObject response = new JSONObject(result);
                if (response.has("res_code")) {
                    // res_code arrives as a string and is parsed; a missing code, or any code
                    // other than 0, 1 and 9, changes nothing but the overlay.
                    int resCode = Integer.parseInt(response.getString("res_code"));
                    if (resCode != 0) {

                        if (resCode != 1) {
                            if (resCode == 9) {
                                //region Status Code 9: Redirect to Login Page
                                Toast.makeText(DetailOrder.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                                DetailOrder.this.sessionManager.openDatabase();
                                DetailOrder.this.sessionManager.resetData();
                                DetailOrder.this.sessionManager.close();
                                DetailOrder.this.startActivity(new Intent(DetailOrder.this, SignIn.class));
                                // finishAffinity closes this activity and the ones beneath it in
                                // the task, so back cannot return to screens that used the cleared
                                // session.
                                DetailOrder.this.finishAffinity();
                                //endregion
                            }
                        } else {
                            //region Status Code 1: Data Exists
                            String tanggal = response.getString("tanggal");
                            String tipe = response.getString("tipe");
                            String status = response.getString("status");
                            // Saved for DriverPhotoTask, which is started at the end of this
                            // branch.
                            DetailOrder.this.driverId = response.getString("id_driver");

                            String driverName = response.getString("nama_driver");
                            String userName = response.getString("nama_user");
                            String harga = response.getString("harga");
                            String detail = response.getString("detail");
                            String note = response.getString("note");
                            // Types 4 and 5 pick an icon; any other type leaves the current image
                            // as it is.
                            int tipeInteger = Integer.parseInt(tipe);
                            if (tipeInteger != 4) {
                                if (tipeInteger == 5) {
                                    DetailOrder.this.photoView.setImageResource(R.mipmap.tipe_e);
                                }
                            } else {
                                DetailOrder.this.photoView.setImageResource(R.mipmap.tipe_d);
                            }
                            String statusMessage;
                            // Statuses 1, 2, 7, 8 and 9 map to strings; any other value shows an
                            // empty status.
                            switch (Integer.parseInt(status)) {
                                case 1:
                                    statusMessage = DetailOrder.this.getResources().getString(R.string.StatusLayanan1);
                                    break;
                                case 2:
                                    statusMessage = DetailOrder.this.getResources().getString(R.string.StatusLayanan2);
                                    break;
                                default:
                                    switch (Integer.parseInt(status)) {
                                        case 7:
                                            statusMessage = DetailOrder.this.getResources().getString(R.string.StatusLayanan7);
                                            break;
                                        case 8:
                                            statusMessage = DetailOrder.this.getResources().getString(R.string.StatusLayanan8);
                                            break;
                                        case 9:
                                            statusMessage = DetailOrder.this.getResources().getString(R.string.StatusLayanan9);
                                            break;
                                        default:
                                            statusMessage = "";
                                            break;
                                    }
                            }
                            DetailOrder.this.statusText.setText(statusMessage);
                            DetailOrder.this.dateText.setText(tanggal);
                            DetailOrder.this.driverNameText.setText(driverName);
                            DetailOrder.this.userNameText.setText(userName);
                            // For example, harga 25000 is formatted with US grouping as 25,000,
                            // the comma becomes a dot, and the view shows Rp.25.000. A non-integer
                            // harga throws here, so the note, the table and the photo fetch are
                            // all skipped.
                            DetailOrder.this.priceText.setText(String.format("Rp.%s", String.format(Locale.US, "%,d", Integer.parseInt(harga)).replace(',', '.')));
                            DetailOrder.this.noteText.setText(note.equals("") ? "-" : note);
                            // This inner try isolates the table: a malformed row or total leaves
                            // the WebView unchanged, but the driver photo is still fetched
                            // afterwards.
                            try {
                                String dataFinal = "<html><body style='font-size:20px; min-height:300px;'>";
                                String htmlTotal = "";
                                String table = "<table width='100%' border='1' cellspacing='0'> <tr style='background-color:#E3FFC8;'> <td align='center'><b>Jumlah</b></td> <td align='center'><b>Nama</b></td> <td align='center' style='white-space: nowrap'><b>Harga</b></td></tr>";

                                // Detail rows are "|"-separated; the first row starts with the total, the others are ":"-separated item fields
                                String[] splitRow;
                                int row;
                                // For example, detail 50000|0:2:Nasi:40000 gives a total of 50000
                                // and one row showing 2, Nasi and 40.000; the first field of each
                                // item row is not used.
                                for (splitRow = detail.split("\\|"), htmlTotal = splitRow[0].split(":")[0], dataFinal = dataFinal + table, table = "", row = 1; row < splitRow.length; ++row) {
                                    String[] itemData = splitRow[row].split(":");
                                    String itemPrice = String.format(Locale.US, "%,d", Integer.parseInt(itemData[3])).replace(',', '.');
                                    // The second and third fields are HTML-escaped; the fourth has
                                    // already been reduced to digits and dots by the integer
                                    // parse.
                                    table = "<tr><td align='center' valign='top'>" + TextUtils.htmlEncode(itemData[1]) + "</td><td>" + TextUtils.htmlEncode(itemData[2]) + "</td><td align='right'  valign='top' style='white-space: nowrap'>" + itemPrice + "</td></tr>";
                                    dataFinal = dataFinal + table;
                                }

                                table = "<tr><td colspan='2' align='right'><b>Total</b></td><td align='right' style='white-space: nowrap'><b>Rp. " + String.format(Locale.US, "%,d", Integer.parseInt(htmlTotal)).replace(',', '.') + "</b></td></tr></table></body></html>";

                                dataFinal = dataFinal + table;
                                DetailOrder.this.detailWebView.loadDataWithBaseURL("", dataFinal, "text/html", "UTF-8", "");
                            } catch (Exception ignored) {
                            }
                            new DriverPhotoTask().execute();
                        }
                    } else {
                        Toast.makeText(DetailOrder.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    public class DriverPhotoTask extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            try {
                DetailOrder.this.driverPhoto = null;
                // An empty driverId skips the fetch and leaves the type icon in place.
                if (!DetailOrder.this.driverId.equals("")) {
                    String getLink = "?cmd=opafsgtre5ydj&id_merchant=" + DetailOrder.this.merchantId + "&token=" + DetailOrder.this.token + "&id_driver=" + DetailOrder.this.driverId;
                    DetailOrder.this.driverPhoto = DetailOrder.this.apiClient.loadImage(0, DetailOrder.this.driverId, getLink);
                }
            } catch (Exception ignored) {
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // driverPhoto is cleared before each fetch, so a skipped or failed fetch sets nothing.
                if (DetailOrder.this.driverPhoto != null) {
                    // The bitmap is round-cropped before display and replaces the type icon set
                    // earlier.
                    DetailOrder.this.photoView.setImageBitmap(DetailOrder.this.apiClient.circleCrop(DetailOrder.this.driverPhoto));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true for every view; the argument is not read.
     */
    public static boolean consumeTouch(View v) {
        return true;
    }

    // Opens the dialer with the given URI
    public static void openDialer(DetailOrder order, String uri) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; if
        // no app handles it, the exception is dropped.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            order.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Sets the process-wide default handler for uncaught exceptions to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.detail_order_layout);
        // Applies to the main thread for the rest of the process.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            // A failure here is ignored, and openDatabase and loadData run anyway.
            this.sessionManager.copyIfMissing();
        } catch (Exception ignored) {
        }
        this.sessionManager.openDatabase();
        String[] loginData = this.sessionManager.loadData();

        this.sessionManager.close();
        this.merchantId = loginData[0];
        this.token = loginData[2];
        this.transactionId = getIntent().getStringExtra("id_transaksi");
        RelativeLayout headerLayout = findViewById(R.id.inc_header);
        TextView titleTextView = headerLayout.findViewById(R.id.TVJudul);
        titleTextView.setText(getResources().getString(R.string.DetailOrderHeaderJudul, this.transactionId));
        headerLayout.findViewById(R.id.BTBack).setOnClickListener(view -> finish());
        headerLayout.findViewById(R.id.BTRefresh).setOnClickListener(view -> {
            // Refresh reruns the whole fetch, including the driver photo; an empty transaction id
            // does nothing.
            if (!this.transactionId.equals("")) {
                new OrderDetailTask().execute();
            }
        });
        this.loadingDialog = findViewById(R.id.DialogLoading);
        this.loadingDialog.setOnClickListener(view -> loadingDialog.setVisibility(View.GONE));
        this.photoView = findViewById(R.id.IVGambar);
        this.statusText = findViewById(R.id.TVStatus);
        this.dateText = findViewById(R.id.TVTanggal);
        this.driverNameText = findViewById(R.id.TVDriver);
        this.userNameText = findViewById(R.id.TVUser);
        this.priceText = findViewById(R.id.TVHarga);
        this.noteText = findViewById(R.id.TVUserNote);
        this.detailWebView = findViewById(R.id.WVKonten);
        this.detailWebView.setWebViewClient(new DetailOrderWebViewClient(this));
        this.detailWebView.setOnLongClickListener(DetailOrderLongClickListener.INSTANCE);
        this.detailWebView.setLongClickable(false);
        this.detailWebView.setHapticFeedbackEnabled(false);
        // The page is drawn without hardware acceleration.
        this.detailWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Runs once on creation; the header's refresh button starts it again.
        new OrderDetailTask().execute();
    }
}
