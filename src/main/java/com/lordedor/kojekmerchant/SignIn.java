/*
 * Sign-in screen that sends the typed credentials, together with a push token, to the server and
 * stores the returned merchant identity. The token is fetched asynchronously into gcmToken after a
 * services check, and until it arrives, taps on sign-in only retry the fetch. LoginTask posts the
 * form while the loading overlay shows and acts on res_code. It either shows the server message,
 * or saves the account, empties the cache directory and moves to Home, or offers a support dialog
 * that opens a messaging app or the SMS app. Pressing Back twice within two seconds closes the
 * app.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Constants;
import app.ui.CrashHandler;
import app.ui.DatabaseHelper;
import app.ui.ImageLoader;

import c.c.a.b.c.d_2;
import c.c.a.b.c.e_2;
import c.c.a.b.j.c_2;
import c.c.a.b.j.g;
import c.c.a.b.j.i;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import org.json.JSONObject;

public class SignIn extends AppCompatActivity {

    /**
     * Static, so the timestamp survives recreation of the activity. Example: presses at 10 000 ms
     * and 11 500 ms close the app, since 10 000 + 2000 > 11 500. A second press at 12 500 ms only
     * repeats the toast.
     */
    public static long lastBackPressTime = 0;
    public ImageLoader api = new ImageLoader(this);
    public DatabaseHelper database = new DatabaseHelper(this);
    /**
     * Stays empty until the listener in fetchGcmToken stores a token; the sign-in button tests for
     * this empty value.
     */
    public String gcmToken = "";
    public EditText usernameField, passwordField;
    public ImageButton showPasswordButton;
    public RelativeLayout loadingDialog;
    /**
     * passwordVisible is 0 while the password is masked and 1 while it is shown. signInAttempts
     * counts sign-in taps made while no token was available.
     */
    public int passwordVisible = 0, signInAttempts = 0;
    public String username, password;

    @Override
    public void onBackPressed() {
        if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
            AppCloser.closeApp();
        } else {
            Toast.makeText(this.getBaseContext(), this.getResources().getString(R.string.SignInToastCloseApp), Toast.LENGTH_SHORT).show();
        }
        // The time is recorded on every press, including the one that only shows the toast.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so from here on uncaught exceptions on any
        // thread go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.setContentView(R.layout.sign_in_layout);
        // permitAll lifts StrictMode checks on the main thread, so disk or network calls made
        // there are not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        try { this.database.copyIfMissing(); } catch (Exception ignored) { }

        this.gcmToken = "";
        this.passwordVisible = 0;
        this.signInAttempts = 0;
        this.usernameField = this.findViewById(R.id.ETUsername);
        this.passwordField = this.findViewById(R.id.ETPassword);

        this.showPasswordButton = this.findViewById(R.id.BTShow);
        this.showPasswordButton.setOnClickListener((v) -> {
            try {
                if (passwordVisible == 0) {
                    passwordVisible = 1;
                    // After each input type change, setSelection puts the caret back after the
                    // last character.
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.ic_visibility_on);
                    passwordField.setSelection(passwordField.getText().length());
                } else {
                    passwordVisible = 0;
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.ic_visibility_off);
                    passwordField.setSelection(passwordField.getText().length());
                }
            } catch (Exception ignored) {}
        });

        Button SignInButton = this.findViewById(R.id.BTSignIn);
        SignInButton.setOnClickListener((v) -> {
            // Only the username is trimmed.
            this.username = this.usernameField.getText().toString().trim();
            // The password is sent as typed; an empty one triggers the empty-field toast.
            this.password = this.passwordField.getText().toString();
            if(this.username.equals("") || this.password.equals("")){
                Toast.makeText(this, this.getResources().getString(R.string.SignInFieldEmpty), Toast.LENGTH_LONG).show();
            } else {
                if(this.gcmToken.equals("")){
                    // With no token yet, each tap retries the fetch. Taps 1 and 2 return silently,
                    // and tap 3 and later also show the no-connection toast. The counter is reset
                    // only in onCreate.
                    this.signInAttempts++;
                    if (this.checkPlayServices()) this.fetchGcmToken();
                    if(this.signInAttempts <= 2) return;
                    Toast.makeText(this, this.getResources().getString(R.string.SignInNoConnection), Toast.LENGTH_LONG).show();
                } else new LoginTask().execute();
            }
        });

        TextView ForgotPasswordButton = this.findViewById(R.id.TVForgotPassword);
        ForgotPasswordButton.setOnClickListener((v) -> {
            this.startActivity(new Intent(this, ForgotPassword.class));
            // Forgot password finishes this screen, while Sign up below leaves it on the back
            // stack.
            this.finish();
        });

        Button SignUpButton = this.findViewById(R.id.BTSignUp);
        SignUpButton.setOnClickListener((v) -> this.startActivity(new Intent(this, SignUp.class)));

        this.loadingDialog = this.findViewById(R.id.DialogLoading);
        // Tapping the overlay only hides it; a running LoginTask continues.
        this.loadingDialog.setOnClickListener((v) -> loadingDialog.setVisibility(View.GONE));

        // The first token fetch starts as soon as the screen is built.
        if (this.checkPlayServices()) this.fetchGcmToken();
    }

    @SuppressLint("StaticFieldLeak")
    public class LoginTask extends AsyncTask {
        public void onPreExecute() {
            loadingDialog.setVisibility(View.VISIBLE);
        }

        public String doInBackground(Object[] params) {
            String result = "";
            try {
                MultipartEntity login = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                login.addPart("username", new StringBody(username));
                login.addPart("password", new StringBody(password));
                login.addPart("gcm", new StringBody(gcmToken));
                // Any exception leaves the result empty. Parsing "" then throws in onPostExecute, so a
                // network failure hides the overlay and shows no message.
                result = api.postForm("?cmd=agshtreyri467d", login);
            } catch (Exception ignored) { }
            return result;
        }

        public void onPostExecute(Object result) {
            String reply = (String) result;
            try {
                // The overlay is hidden before parsing, so it disappears even when the reply is
                // not valid JSON.
                loadingDialog.setVisibility(View.GONE);
                JSONObject response = new JSONObject(reply);
                // A reply without res_code, or with a code other than 0, 1 or 8, only hides the
                // overlay.
                if(response.has("res_code")){
                    switch (Integer.parseInt(response.getString("res_code"))){
                        case 0:
                            Toast.makeText(SignIn.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // id_merchant, tipe, token and name must all be present. getString
                            // throws on a missing key, so nothing is saved and the screen stays.
                            String id = response.getString("id_merchant");
                            String tipe = response.getString("tipe");
                            String token = response.getString("token");
                            String name = response.getString("name");
                            database.openDatabase();
                            database.saveData(id, tipe, token, name);
                            database.close();
                            clearCacheAndGoHome(SignIn.this);
                            break;
                        case 8:
                            showReportDialog(SignIn.this, response.getString("res_message"));
                            break;
                    }
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Deletes only the direct entries of Constants.cacheDirectory, and File.delete fails on a
     * non-empty subdirectory, so nested content stays. If list() returns null, the loop throws
     * into the catch. Either way Home still opens, here without the first_start extra that Main
     * adds.
     */
    public static void clearCacheAndGoHome(SignIn activity){
        try {
            File cacheFile = new File(Constants.cacheDirectory);
            if (cacheFile.isDirectory()) {
                String[] children = cacheFile.list();
                for (String child : children)
                    (new File(cacheFile, child)).delete();
            }
        } catch (Exception ignored) { }
        activity.startActivity((new Intent(activity, Home.class)));
        activity.finish();
    }

    public static void showReportDialog(SignIn activity, String msg){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(msg)
                    .setPositiveButton(activity.getResources().getString(R.string.DialogReportPositiveBT), (dialoginterface, i) -> {
                        // installed ends true if either of the two package names is found; a
                        // NameNotFoundException means that package is absent.
                        boolean installed = false;
                        try{
                            try { activity.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES); installed = true; } catch (PackageManager.NameNotFoundException ignored) { installed = false; }
                            if(!installed) try { activity.getPackageManager().getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES); installed = true; } catch (PackageManager.NameNotFoundException ignored) { installed = false; }
                        } catch (Exception ignored){}
                        // When neither package is installed, or the link has no handler,
                        // openSmsSupport is used instead. Either way the dialog is dismissed and
                        // the sign-in screen finishes.
                        if(installed){
                            try{
                                Intent SupportRedirect = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+6200000000000"));
                                activity.startActivity(SupportRedirect);
                            } catch (ActivityNotFoundException e){ activity.openSmsSupport(); }
                        } else activity.openSmsSupport();
                        dialoginterface.cancel();
                        activity.finish();
                    })
                    .setNegativeButton(activity.getResources().getString(R.string.DialogReportNegativeBT), (dialoginterface, i) -> { dialoginterface.cancel(); });
            final AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
        } catch (Exception ignored){}
    }

    /**
     * setType clears the data set just before it, which is the pattern IntentReset flags, so the
     * number travels in the address extra instead. If nothing handles that intent, an
     * ACTION_SENDTO with the number in the smsto URI is tried, and after that a toast is shown.
     */
    @SuppressLint("IntentReset")
    public final void openSmsSupport(){
        try{
            Intent IntentSms = new Intent(Intent.ACTION_VIEW);
            IntentSms.setData(Uri.parse("smsto:"));
            IntentSms.setType("vnd.android-dir/mms-sms");
            IntentSms.putExtra("address", "+6200000000000");
            this.startActivity(IntentSms);
        } catch (ActivityNotFoundException e){
            try{
                Intent IntentSms2 = new Intent(Intent.ACTION_SENDTO);
                IntentSms2.setData(Uri.parse("smsto:" + Uri.encode("+6200000000000")));
                this.startActivity(IntentSms2);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, this.getResources().getString(R.string.ErrSMSFunctionUnavalibale), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when d_2.c_4.a reports 0. Otherwise, if c.c.a.b.c.h.b accepts the code,
     * the result of the other d_2.c_4.a overload with request code 9001 is shown; if it does not,
     * a no-services toast appears.
     */
    public final boolean checkPlayServices() {
        int resultCode = d_2.c_4.a(this, e_2.a);
        if (resultCode != 0) {
            if (c.c.a.b.c.h.b(resultCode)) {
                d_2.c_4.a(this, resultCode, 9001, null).show();
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.ErrNoPlayService), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    public final void fetchGcmToken(){
        try {
            // The token arrives later through the listener, so gcmToken is still empty when this
            // method returns.
            g<c.c.b.q.a_2> tokenTask = FirebaseInstanceId.h().a();
            c_2<c.c.b.q.a_2> listener = task -> {
                // When task.d() is false the token is left unchanged, so later sign-in taps keep
                // retrying the fetch.
                if (!task.d()) {
                    return;
                }
                gcmToken = task.b().b();
            };
            // The listener is attached with i.a. Any exception during this setup is ignored and
            // gcmToken keeps its previous value.
            tokenTask.a(i.a, listener);
        } catch (Exception ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the check on every resume, so the dialog or toast can reappear; the result is
        // not used here.
        this.checkPlayServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
