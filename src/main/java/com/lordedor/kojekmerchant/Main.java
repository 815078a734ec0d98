/*
 * Start-up screen that decides where the app goes next. It first makes sure the local database
 * file exists. If the launching intent carries an error text, it reports that text to the server
 * and then moves on. Otherwise, once storage write permission is held, it waits one second and
 * opens SignIn or Home depending on the stored user data. A missing permission is requested, and
 * onRequestPermissionsResult either resumes the flow or asks again.
 */
package com.lordedor.kojekmerchant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.DatabaseHelper;
import app.ui.ImageLoader;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import java.net.URLEncoder;

public class Main extends AppCompatActivity {

    public ImageLoader api = new ImageLoader(this);
    public DatabaseHelper database = new DatabaseHelper(this);
    /**
     * Non-null only when the activity was started with an Error extra; it is URL-encoded before
     * being reported.
     */
    public String errorMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // Any failure here is ignored and start-up continues.
        try { this.database.copyIfMissing(); } catch (Exception ignored) { }

        this.errorMessage = this.getIntent().getStringExtra("Error");
        if(this.errorMessage == null) {
            // When permission is missing, checkStoragePermission starts the request and returns
            // false, leaving onRequestPermissionsResult to continue.
            if(this.checkStoragePermission()){
                new Thread(){
                    public void run() {
                        try {
                            // The one-second pause runs on a background thread, so openNextScreen
                            // is reached from that thread rather than the UI thread.
                            sleep(1000);
                            proceedToNextScreen(Main.this);
                        } catch (InterruptedException ignored) {}
                    }
                }.start();
            }
        } else {
            try{
                this.errorMessage = URLEncoder.encode(this.errorMessage, "UTF-8");
                // Navigation waits for the report. onPostExecute moves on whether or not the post
                // succeeded, and it does not check storage permission.
                new ErrorReportTask().execute();
            } catch (Exception e){
                if(this.checkStoragePermission()) this.openNextScreen();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ErrorReportTask extends AsyncTask {
        public void onPreExecute() { }
        public String doInBackground(Object[] params) {
            String result = "";
            try {
                MultipartEntity report = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The tipe field is the fixed value "53" and keterangan carries the encoded error
                // text. The server reply is returned but never read.
                report.addPart("tipe", new StringBody("53"));
                report.addPart("keterangan", new StringBody(errorMessage));
                result = api.postErrorReport(report);
            } catch (Exception ignored) { }
            return result;
        }

        public void onPostExecute(Object result) {
            proceedToNextScreen(Main.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode and grantResults are not consulted. The permission is checked again
        // directly, so every callback runs this same test.
        if(ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(getResources().getString(R.string.MainDialogReqPermission))
            .setPositiveButton(getResources().getString(R.string.DialogPositiveBT), (dialoginterface, i) -> {
                dialoginterface.cancel();
                // Accepting requests the permission again, which leads back here with the new
                // result; declining closes the activity.
                checkStoragePermission();
            });
            builder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), (dialoginterface, i) -> {
                dialoginterface.cancel();
                finish();
            });
            final AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
        } else {
            new Thread(){
                public void run() {
                    try {
                        sleep(1000);
                        proceedToNextScreen(Main.this);
                    } catch (InterruptedException ignored) {}
                }
            }.start();
        }
    }

    public static void proceedToNextScreen(Main activity){
        activity.openNextScreen();
    }

    public final void openNextScreen(){
        Intent intent;
        this.database.openDatabase();
        String[] userData = this.database.loadData();
        this.database.close();
        // A first stored value of "0" sends the user to SignIn. Anything else opens Home with
        // first_start set to 1. The database is closed before this check.
        if(userData[0].equals("0")) {
            intent = new Intent(this, SignIn.class);
        } else {
            intent = new Intent(this, Home.class);
            intent.putExtra("first_start", 1);
        }
        this.startActivity(intent);
        // finish removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    public final boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Main.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        } else return true;
    }
}
