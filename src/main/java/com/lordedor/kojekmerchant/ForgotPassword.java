/*
 * Walks a merchant through a password reset in two stages. The phone number typed in the first
 * layout is checked locally and posted by SendOtpTask. A res_code of 1 makes sendOtp switch to the
 * code layout and build a phone verification request through FirebaseAuth whose events reach
 * otpCallbacks. A sign-in that reaches the token branch stores a token in fidToken, which
 * submitActivation sends through ActivationTask together with the messaging token that
 * fetchGcmToken collected earlier. A res_code of 1 there saves the merchant record, empties the
 * cache directory and opens Home; other outcomes end in toasts or in dialogs offering chat, SMS or
 * an email report.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.CrashHandler;
import app.ui.Constants;
import app.ui.DatabaseHelper;
import app.ui.ImageLoader;
import c.c.a.b.c.m.r;
import c.c.a.b.f.e.o1;
import c.c.a.b.j.c0;
import c.c.a.b.j.g;
import c.c.a.b.j.i;
import c.c.b.d_2;
import c.c.b.e_2;
import c.c.b.k.a0;
import c.c.b.k.f0.a.j0;
import c.c.b.k.f0.a.w0;
import c.c.b.k.j;
import c.c.b.k.q;
import c.c.b.k.s;
import c.c.b.k.z;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {

    /**
     * resendCount counts reset taps made while gcmToken is still missing. stage is 0 while the
     * phone form shows and becomes 1 once sendOtp swaps layouts, which changes what onBackPressed
     * does. attemptCount counts codes rejected with a j exception, and the fourth rejection sends
     * the user back to SignIn.
     */
    public int resendCount,stage,attemptCount;
    public RelativeLayout loadingLayout,initLayout,forgotPasswordLayout;
    /**
     * phoneNumber holds the local form with a leading 0. verificationId arrives through
     * otpCallbacks and must be set before a typed code is checked. fidToken stays empty until a
     * sign-in yields a token, and the submit button branches on it. gcmToken is filled
     * asynchronously by fetchGcmToken.
     */
    public String phoneNumber,verificationId,fidToken,gcmToken;
    /**
     * Assigned only in sendOtp, so signInWithPhoneAuthCredential, which calls auth.a, must run
     * after sendOtp.
     */
    public FirebaseAuth auth;

    public EditText usernameInput,codeInput;

    public ImageLoader apiClient;
    public DatabaseHelper merchantDatabase;

    /**
     * The helpers get the activity as their context before onCreate runs. fidToken starts empty so
     * that the first submit tap is treated as code entry rather than as a retry of activation.
     */
    public ForgotPassword(){
        super();
        apiClient = new ImageLoader(this);
        merchantDatabase = new DatabaseHelper(this);
        fidToken="";
        stage = 0;
    }

    /**
     * Runs only from SendOtpTask.onPostExecute when the server answers res_code 1. Setting stage
     * to 1 first makes a later back press ask for confirmation instead of leaving at once.
     */
    public void sendOtp(){
        stage = 1;
        initLayout.setVisibility(View.GONE);
        forgotPasswordLayout.setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        auth = FirebaseAuth.getInstance();
        auth.a("ID");
        String phone = phoneNumber;
        // Only a leading zero is rewritten, so replaceFirst hits index 0. For example,
        // "08123456789" becomes "+628123456789". The reset handler has already rejected empty
        // input and anything shorter than nine characters, so charAt(0) always has a character to
        // read.
        if(phone.charAt(0)=='0'){
            phone = phone.replaceFirst("0","+62");
        }
        // Request the verification SMS with a 60 second auto-retrieval timeout
        FirebaseAuth phoneAuth = FirebaseAuth.getInstance(d_2.e());
        Executor executor = i.a;
        r.a(phone);
        r.a(executor);
        r.a(otpCallbacks);
        // Converting 60 seconds to seconds leaves 60, so the range check passes. The check only
        // throws if the timeout is set outside 0 to 120.
        long timeout = TimeUnit.SECONDS.convert(60L, TimeUnit.SECONDS);
        if (timeout < 0L || timeout > 120L) {
            throw new IllegalArgumentException("We only support 0-120 seconds for sms-auto-retrieval timeout");
        }
        o1 request = new o1(phone, timeout, false, phoneAuth.i_2, phoneAuth.k, null);
        c.c.b.k.f0.a.h authApi = phoneAuth.e;
        w0 verifyCall = new j0(request);
        verifyCall.a(phoneAuth.a);
        verifyCall.a(otpCallbacks, null, executor);
        authApi.a(authApi.b(verifyCall), verifyCall);
    }

    /**
     * Installs the crash handler and loads the layout. It then prepares the database, asks for the
     * messaging token and wires both buttons. It ends by showing the phone-entry layout and hiding
     * the code layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.forgot_password_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {
            // Any failure while copying the database is swallowed, so the screen still opens.
            merchantDatabase.copyIfMissing();
        }catch(Exception e){

        }
        resendCount = 0;
        // The token is requested early so that it is usually ready by the time the reset button is
        // tapped.
        if(checkPlayServices()){
            fetchGcmToken();
        }
        initLayout = findViewById(R.id.RLInisialisasiForgotPassword);
        usernameInput = findViewById(R.id.ETUsername);
        Button resetButton = findViewById(R.id.BTReset);
        resetButton.setOnClickListener(view -> {
            phoneNumber = usernameInput.getText().toString();
            if(phoneNumber.equals("")){
                Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ErrFormEmpty), Toast.LENGTH_LONG).show();
            }else{
                // Every "+62" is turned into "0", so "+628123456789" becomes "08123456789". The
                // length of at least nine is then measured on that local form. The regex allows an
                // optional leading plus followed by digits only.
                phoneNumber = phoneNumber.replace("+62","0");
                if(phoneNumber.length() >= 9 && phoneNumber.matches("^[+]?[0-9]*$")){
                    // Without a messaging token nothing is sent. Each tap retries the fetch, and
                    // resendCount grows 1, 2, 3, so the connection toast first appears on the
                    // third tap.
                    if(gcmToken != null && !gcmToken.equals("")){
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        new SendOtpTask().execute();
                    }else{
                        resendCount++;
                        if(checkPlayServices()){
                            fetchGcmToken();
                        }
                        if(resendCount > 2){
                            Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ErrConnectionToServerGoogle), Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ErrPhoneUnvalid), Toast.LENGTH_LONG).show();
                }
            }
        });
        forgotPasswordLayout = findViewById(R.id.RLForgotPassword);
        codeInput = findViewById(R.id.ETCodeActivation);
        Button submitButton = findViewById(R.id.BTActivation);
        submitButton.setOnClickListener(view -> {
            // While fidToken is empty, a tap checks the typed code against verificationId. If no
            // verification id has arrived yet, the tap does nothing at all. Once fidToken is set,
            // a tap skips the code check and retries submitActivation directly.
            if(fidToken.equals("")){
                String code = codeInput.getText().toString();
                if(code.equals("")){
                    Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ErrOTPEmpty), Toast.LENGTH_LONG).show();
                }else{
                    if(verificationId != null && !verificationId.equals("")){
                        signInWithPhone(verificationId, code);
                    }
                }
            }else{
                submitActivation();
            }
        });
        loadingLayout = findViewById(R.id.DialogLoading);
        // Tapping the loading overlay hides it, which lets the user dismiss it if a request never
        // returns.
        loadingLayout.setOnClickListener(view -> loadingLayout.setVisibility(View.GONE));
        initLayout.setVisibility(View.VISIBLE);
        forgotPasswordLayout.setVisibility(View.GONE);
    }

    /**
     * The first method receives a credential. If its c_4 code is present, the code is written into
     * the field and checked through verificationId. If not, the credential goes straight to
     * sign-in. The second method toasts the exception message. The third method stores the
     * verification id and tells the user to wait for the SMS.
     */
    public a0.b_2 otpCallbacks = new a0.b_2() {
        @Override
        public void a(z phoneAuthCredential) {
            String code = phoneAuthCredential.c_4;
            if (code != null) {
                codeInput.setText(code);
                signInWithPhone(verificationId,code);
            }else{
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }
        }

        @Override
        public void a(e_2 e) {
            String message = e.getMessage();
            Toast.makeText(ForgotPassword.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void a(String s, a0.a_2 token) {
            verificationId = s;
            showMessageDialog(getResources().getString(R.string.OthersWaitOTP));
        }
    };

    /**
     * Shows a message with a single OK button that only closes the dialog, and centres the message
     * text. Any exception raised while building or showing it is ignored.
     */
    void showMessageDialog(String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassword.this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(message)
                    .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
            TextView messageText = alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        }catch(Exception e){

        }
    }

    /**
     * Shows the loading overlay and builds a credential from the verification id and the code
     * through a0.a. The credential then goes through the same sign-in path that otpCallbacks uses.
     */
    void signInWithPhone(String verificationId, String verificationCode) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
        }catch(Exception e){

        }
        z credential = a0.a(verificationId, verificationCode);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * When the sign-in task completes, the overlay is hidden. If task.d() is true and a current
     * user exists, a token is requested for that user. If tokenResult.d() is also true, the
     * token's string goes into fidToken and activation is submitted; otherwise a report dialog
     * appears. When task.d() is false, a j exception counts as a wrong code and any other outcome
     * opens the report dialog.
     */
    public final void signInWithPhoneAuthCredential(z phoneAuthCredential) {
        g<c.c.b.k.d_2> signInTask = auth.a(phoneAuthCredential);
        c.c.a.b.j.c_2 onSignInComplete = task -> {
            try {
                loadingLayout.setVisibility(View.GONE);
            } catch (Exception e) {

            }
            if (task.d()) {
                q user = FirebaseAuth.getInstance().f;
                if (user != null) {
                    try {
                        g<s> tokenTask = FirebaseAuth.getInstance(user.f()).a(user, true);
                        c.c.a.b.j.c_2 onTokenComplete = tokenResult -> {
                            if (tokenResult.d()) {
                                String idToken = ((s) tokenResult.b()).a;
                                fidToken = idToken;
                                submitActivation();
                            } else {
                                showReportDialog(getResources().getString(R.string.ErrFIDInvalid));
                            }
                        };
                        tokenTask.a(i.a, onTokenComplete);
                    } catch (Exception e) {

                    }
                }
            } else {
                if (task.a() instanceof j) {
                    Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ForgotPasswordInvalidActivationCode), Toast.LENGTH_LONG).show();
                    // attemptCount reaches 4 on the fourth wrong code, which is more than 3. At
                    // that point the activity returns to SignIn and closes.
                    attemptCount++;
                    if(attemptCount > 3){
                        Intent signin = new Intent(this, SignIn.class);
                        startActivity(signin);
                        finish();
                    }
                } else {
                    showReportDialog(getResources().getString(R.string.ErrFIDInvalid));

                }
            }
        };
        // Register the listener on the main thread, bound to this activity's lifecycle
        c0 signInTaskImpl = (c0) signInTask;
        c.c.a.b.j.r listenerEntry = new c.c.a.b.j.r<>(i.a, onSignInComplete);
        signInTaskImpl.b.a(listenerEntry);
        c.c.a.b.c.l.l.h lifecycleFragment = LifecycleCallback.a(this);
        c0.a_2 stopCallback = lifecycleFragment.a("TaskOnStopCallback", c0.a_2.class);
        (stopCallback == null ? new c0.a_2(lifecycleFragment) : stopCallback).a(listenerEntry);
        signInTaskImpl.f();
    }

    /**
     * Spaces are stripped from fidToken first, and a token that ends up empty opens the report
     * dialog instead of posting. An empty code field is filled with a random value formatted to
     * four digits, so 42 becomes "0042". The activation post itself sends only fidToken and
     * gcmToken.
     */
    public final void submitActivation(){
        try {
            fidToken = fidToken.replace(" ", "");
            if (fidToken.equals("")) {
                showReportDialog(getResources().getString(R.string.ErrFIDInvalid));
            } else {
                try {
                    String activationCode = codeInput.getText().toString();
                    if (activationCode.equals("")) {
                        Random rand = new Random();
                        int randValue = rand.nextInt(10000);
                        activationCode = String.format("%04d", randValue);
                        codeInput.setText(activationCode);
                    }
                } catch (Exception e) {

                }
                new ActivationTask().execute();
            }
        }catch(Exception e){

        }
    }

    /**
     * A result of 0 returns true. Any other result returns false after showing a dialog, when
     * c.c.a.b.c.h.b accepts the code, or a toast otherwise. Because onResume calls this method,
     * the notice reappears each time the screen returns to the front.
     */
    public final boolean checkPlayServices() {
        c.c.a.b.c.d_2 apiAvailability = c.c.a.b.c.d_2.c_4;
        int resultCode = apiAvailability
                .a(this, c.c.a.b.c.e_2.a);
        if (resultCode != 0) {
            if (c.c.a.b.c.h.b(resultCode)) {
                apiAvailability.a(this, resultCode, 9003, null)
                        .show();
            } else {
                Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ErrNoPlayService), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The result is stored only when task.d() is true. On any other outcome, or on a thrown
     * exception, gcmToken keeps its previous value, and the reset button retries the fetch.
     */
    public final void fetchGcmToken(){
        try {
            g<c.c.b.q.a_2> fcmFuture = FirebaseInstanceId.h().a();
            c.c.a.b.j.c_2 onTokenResult = task -> {
                if (!task.d()) {
                    return;
                }
                c.c.b.q.a_2 token = (c.c.b.q.a_2) task.b();
                gcmToken = token.b();
            };
            fcmFuture.a(i.a, onTokenResult);
        }catch(Exception e){

        }
    }

    /**
     * Shows the overlay, then posts the local-form phone number as the username. Any failure
     * leaves an empty string, so the JSONObject constructor throws and only the overlay is hidden.
     */
    @SuppressLint("StaticFieldLeak")
    public class SendOtpTask extends AsyncTask{

        @Override
        public void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] params) {
            String resString = "";
            try {
                MultipartEntity postparams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postparams.addPart("username", new StringBody(phoneNumber));
                resString = apiClient.postForm("?cmd=bslkdyt7uhjdie", postparams);
            }catch(Exception e){

            }
            return resString;
        }

        @Override
        public void onPostExecute(Object result) {
            String resString = (String)result;
            try {
                loadingLayout.setVisibility(View.GONE);
                JSONObject jsonObject = new JSONObject(resString);
                // res_code is read as a string and parsed to an int. 0 toasts the server message,
                // 1 starts verification and 8 offers contact with support. Any other code is
                // ignored.
                if (jsonObject.has("res_code")) {
                    int resultCode = Integer.parseInt(jsonObject.getString("res_code"));
                    switch (resultCode) {
                        case 0:
                            Toast.makeText(ForgotPassword.this, jsonObject.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            sendOtp();
                            break;
                        case 8:
                            showContactDialog(jsonObject.getString("res_message"));
                            break;
                    }
                }
            }catch(Exception e){

            }
        }
    }

    /**
     * Posts fid_token and gcm to the server and handles the reply on the main thread. Any
     * exception during the request leaves an empty string, which fails JSON parsing so the overlay
     * is simply hidden.
     */
    @SuppressLint("StaticFieldLeak")
    public class ActivationTask extends AsyncTask{

        @Override
        public void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] params) {
            String resString = "";
            try {
                MultipartEntity postparams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postparams.addPart("fid_token", new StringBody(fidToken));
                postparams.addPart("gcm", new StringBody(gcmToken));
                resString = apiClient.postForm("?cmd=claoksmcngetyd", postparams);
            }catch(Exception e){

            }
            return resString;
        }

        @Override
        public void onPostExecute(Object result) {
            String resString = (String)result;
            try {
                loadingLayout.setVisibility(View.GONE);
                JSONObject jsonObject = new JSONObject(resString);
                if (jsonObject.has("res_code")) {
                    int resultCode = Integer.parseInt(jsonObject.getString("res_code"));
                    switch (resultCode) {
                        case 0:
                            Toast.makeText(ForgotPassword.this, jsonObject.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        // The merchant id, type, token and name are saved before the cache is
                        // cleared and Home is opened. If one of these keys is missing, getString
                        // throws, and none of the later steps run.
                        case 1:
                            String idMerchant = jsonObject.getString("id_merchant");
                            String type = jsonObject.getString("tipe");
                            String token = jsonObject.getString("token");
                            String name = jsonObject.getString("name");
                            merchantDatabase.openDatabase();
                            merchantDatabase.saveData(idMerchant,type,token,name);
                            merchantDatabase.close();
                            try {
                                // Only entries directly inside the cache directory are deleted.
                                // File.delete returns false for a non-empty subdirectory, which
                                // leaves it in place, and the loop ignores the results.
                                File dir = new File(Constants.cacheDirectory);
                                if (dir.isDirectory()) {
                                    String[] children = dir.list();
                                    for (int i = 0; i < children.length; i++) {
                                        new File(dir, children[i]).delete();
                                    }
                                }
                            }catch(Exception e){

                            }
                            Intent home = new Intent(ForgotPassword.this, Home.class);
                            startActivity(home);
                            finish();
                            break;
                        case 8:
                            showReportDialog(jsonObject.getString("res_message"));
                            break;
                    }
                }
            }catch(Exception e){

            }
        }
    }

    /**
     * Looks for either of two package names in turn and treats the app as present if either is
     * found. If it is present, the chat link is opened; if nothing can handle the link, or the app
     * is missing, the SMS fallback runs. In every path the dialog is then closed and the activity
     * finished.
     */
    public void contactSupport(DialogInterface dialog,int id){
        Uri uri;
        boolean isWhatsappInstalled = false;
        Intent intent;
        try {
            try {
                PackageManager pm = getPackageManager();
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                isWhatsappInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    PackageManager pm = getPackageManager();
                    pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
                    isWhatsappInstalled = true;
                } catch (PackageManager.NameNotFoundException ex) {
                    isWhatsappInstalled = false;
                }
            }
        } catch (Exception e) {
            isWhatsappInstalled = false;
        }
        if (isWhatsappInstalled) {
            uri = Uri.parse("https://api.whatsapp.com/send?phone=+6280000000000");
            try {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openSmsApp();
            }
        } else {
            openSmsApp();
        }
        dialog.cancel();
        finish();
    }

    @SuppressLint("IntentReset")
    public final void openSmsApp(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("smsto:"));
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", "+6280000000000");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setData(Uri.parse("smsto:" + Uri.encode("+6280000000000")));
                startActivity(smsIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ForgotPassword.this, getResources().getString(R.string.ErrSMSFunctionUnavalibale), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used for res_code 8 from the phone-number request. The positive button hands the dialog and
     * button id to contactSupport. The negative button closes the dialog and finishes the
     * activity.
     */
    public void showContactDialog(String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassword.this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.DialogReportPositiveBT),
                            this::contactSupport);
            builder.setNegativeButton(getResources().getString(R.string.DialogReportNegativeBT),
                    (dialog, id) -> {
                        dialog.cancel();
                        finish();
                    });
            AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
        }catch(Exception e){

        }
    }

    /**
     * The positive button opens a chooser for an email whose body is four blank lines followed by
     * the report note and the failing message. Both buttons close the dialog and finish the
     * activity, so the reset flow ends either way.
     */
    public final void showReportDialog(String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassword.this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.DialogReportPositiveBT),
                            (dialog, id) -> {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@merchant.example"});
                                String subject = getResources().getString(R.string.DialogReportSubject);
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                String text = "\n\n\n\n"+getResources().getString(R.string.DialogReportNote)+message;
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                intent.setType("message/rfc822");
                                startActivity(Intent.createChooser(intent, getResources().getString(R.string.DialogReportTitle)));
                                dialog.cancel();
                                finish();
                            });
            builder.setNegativeButton(getResources().getString(R.string.DialogReportNegativeBT),
                    (dialog, id) -> {
                        dialog.cancel();
                        finish();
                    });
            AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
        }catch(Exception e){

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        checkPlayServices();
    }

    /**
     * At stage 0 the activity leaves for SignIn at once. At stage 1 a confirmation dialog appears:
     * yes opens SignIn and finishes, while no only closes the dialog and keeps the code entry
     * open.
     */
    @Override
    public void onBackPressed() {
        if(stage==0){
            Intent signin = new Intent(this, SignIn.class);
            startActivity(signin);
            finish();
        }else {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassword.this, android.R.style.Theme_Holo_Light_Dialog);
                builder.setMessage(getResources().getString(R.string.ForgotPasswordCancel))
                        .setPositiveButton(getResources().getString(R.string.DialogPositiveBT),
                                (dialog, id) -> {
                                    Intent signin = new Intent(ForgotPassword.this, SignIn.class);
                                    startActivity(signin);
                                    finish();
                                });
                builder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT),
                        (dialog, id) -> {
                            dialog.cancel();
                        });
                AlertDialog alert = builder.create();
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alert.show();
            } catch (Exception e) {

            }
        }
    }
}
