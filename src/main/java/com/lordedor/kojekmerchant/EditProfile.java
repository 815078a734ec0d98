/*
 * Lets a merchant view and edit its profile (name, phone, password, categories, map location,
 * address, weekly opening hours and a banner photo) and upload it. onCreate reads the merchant id,
 * type and token from the local session database, wires every input, and starts CategoryLoader and
 * then ProfileLoader, which fetch the category list and the current profile and fill the inputs.
 * The category dialog, the open-hour dialog and the two picker activities write into shared fields
 * on the activity: categoryIds, latitude and longitude, the fourteen hour ints and photo. The save
 * button validates those fields before ProfileSaver posts them as one multipart form. A reply with
 * res_code 1 stores the new name in the session and returns to Home.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.Utils;

import app.ui.CrashHandler;
import app.ui.Constants;
import app.ui.DatabaseHelper;
import app.ui.EditProfileLongClickListener;
import app.ui.EditProfileWebViewClient;
import app.ui.ImageLoader;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in public fields shared by the lambdas, the dialogs and the three inner
 * AsyncTask classes. ProfileLoader writes photo from its background thread; the rest is read and
 * written on the main thread.
 */
public class EditProfile extends AppCompatActivity {
    /**
     * One client serves all network work here: postForm sends the category, profile and save
     * forms, and loadImage fetches the current photo.
     */
    public ImageLoader apiClient = new ImageLoader(this);
    /**
     * Local session store. It is opened before loadData or saveData and closed right after, both
     * here in onCreate and in ProfileSaver.
     */
    public DatabaseHelper session = new DatabaseHelper(this);
    /**
     * Read from the session in onCreate. Id and token go with the profile and save requests, and
     * merchantType is the only value CategoryLoader posts.
     */
    public String merchantId, token, merchantType;
    public RelativeLayout loadingDialog;
    /**
     * Parallel arrays: index i of categoryCodes is the id for the name at index i of
     * categoryNames. Both are null until CategoryLoader gets a non-empty list, and
     * showCategoryDialog opens nothing while they are null.
     */
    public String[] categoryCodes, categoryNames;
    /**
     * Rebuilt each time the category dialog opens, with one box per category, indexed like
     * categoryCodes.
     */
    public CheckBox[] categoryBoxes;
    public CheckBox tosCheckBox;
    public WebView privacyWebView;
    /**
     * Form values that ProfileSaver uploads. categoryIds holds ids joined by "|", and latitude and
     * longitude hold integer micro-degrees as text, e.g. "-6200000" for -6.2 degrees.
     */
    public String merchantName, merchantPhone, merchantPassword, categoryIds, latitude, longitude, address;
    public EditText nameInput, phoneInput, passwordInput, categoryInput, locationInput, addressInput;
    public EditText openHourMondayInput, openHourTuesdayInput, openHourWednesdayInput, openHourThursdayInput, openHourFridayInput, openHourSaturdayInput, openHourSundayInput;
    /**
     * Opening hours as numbers that formatHour reads as hhmm, e.g. 930 is shown as 09.30. A day
     * whose open and close are both 0 is shown with the TUTUP label.
     */
    public int mondayOpen, mondayClose, tuesdayOpen, tuesdayClose, wednesdayOpen, wednesdayClose, thursdayOpen, thursdayClose,
            fridayOpen, fridayClose, saturdayOpen, saturdayClose, sundayOpen, sundayClose = 0;
    /**
     * resizedPhoto is the 250x250 square cut from the picked image, and rotation works on it;
     * photo is the 250x150 banner made from that square, which is shown on the button and uploaded
     * as JPEG.
     */
    public Bitmap photo, resizedPhoto;
    public ImageButton photoButton, rotateButton, showPasswordButton;
    /**
     * passwordVisible toggles between 0 and 1. openHourTarget names the day the open-hour dialog
     * writes to, 1 for Monday through 7 for Sunday; each day's listener sets it just before
     * opening the dialog.
     */
    public int passwordVisible = 0, openHourTarget = 0;

    public static boolean consumeTouch(View v) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else runs, so an uncaught exception from later setup or any
        // later callback is passed to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.edit_profile_layout);
        // permitAll turns off StrictMode checks for this thread, so disk or network calls made on
        // the main thread raise no StrictMode penalty.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            // A failure here is ignored, and openDatabase still runs on whatever database file is
            // present.
            session.copyIfMissing();
        } catch (Exception ignored) {
        }
        session.openDatabase();
        // loadData returns the session row as an array: index 0 is the merchant id, 1 the type and
        // 2 the token, the same order in which ProfileSaver passes them back to saveData.
        String[] data = session.loadData();
        session.close();
        merchantId = data[0];
        merchantType = data[1];
        token = data[2];
        // Every form value is reset to empty or 0, which is exactly what the save check treats as
        // not filled in, so nothing can be saved until the profile loads or the user fills each
        // field.
        photo = null;
        merchantName = "";
        merchantPhone = "";
        merchantPassword = "";
        categoryIds = "";
        latitude = "";
        longitude = "";
        address = "";
        mondayOpen = 0;
        mondayClose = 0;
        tuesdayOpen = 0;
        tuesdayClose = 0;
        wednesdayOpen = 0;
        wednesdayClose = 0;
        thursdayOpen = 0;
        thursdayClose = 0;
        fridayOpen = 0;
        fridayClose = 0;
        saturdayOpen = 0;
        saturdayClose = 0;
        sundayOpen = 0;
        sundayClose = 0;
        RelativeLayout header = findViewById(R.id.inc_header);
        TextView headerTitle = header.findViewById(R.id.TVJudul);
        headerTitle.setText(getResources().getString(R.string.EditProfileTVJudul));
        ImageButton headerBack = header.findViewById(R.id.BTBack);
        // Back starts Home, and finishAffinity closes this activity and every activity below it
        // with the same affinity, so pressing Back in Home does not return here.
        headerBack.setOnClickListener(view -> {
            startActivity(new Intent(this, Home.class));
            finishAffinity();
        });
        ImageButton headerRefresh = header.findViewById(R.id.BTRefresh);
        headerRefresh.setOnClickListener(view -> {
            // Reloads both lists only once a merchant type is known. The arrays are nulled first
            // so the category dialog stays closed until the fresh list arrives.
            if (!merchantType.equals("")) {
                categoryCodes = null;
                categoryNames = null;
                new CategoryLoader().execute();
                new ProfileLoader().execute();
            }
        });
        loadingDialog = findViewById(R.id.DialogLoading);
        // Tapping the overlay hides it, so the user can dismiss it without waiting for the running
        // task to finish.
        loadingDialog.setOnClickListener(view -> loadingDialog.setVisibility(View.GONE));
        photoButton = findViewById(R.id.IBFotoMerchant);
        photoButton.setOnClickListener(view -> {
            try {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                // Request code 3 is the case in onActivityResult that decodes the picked image and
                // passes it to setPhoto.
                startActivityForResult(pickPhoto, 3);
            } catch (Exception ignored) {
            }
        });
        rotateButton = findViewById(R.id.IBRotate);
        rotateButton.setOnClickListener(view -> {
            try {
                if (photo != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Rotates the square source rather than the banner, so no part of the image is
                    // lost: a 250x250 square is still 250x250 after a quarter turn. resizedPhoto
                    // is replaced each time, so every press adds another quarter turn, and the
                    // banner is cut again from the result.
                    resizedPhoto = Bitmap.createBitmap(resizedPhoto, 0, 0, resizedPhoto.getWidth(), resizedPhoto.getHeight(), matrix, true);
                    photo = fitToBanner(resizedPhoto);
                    photoButton.setImageBitmap(photo);
                }
            } catch (Exception ignored) {
            }
        });
        nameInput = findViewById(R.id.ETName);
        phoneInput = findViewById(R.id.ETPhone);
        passwordInput = findViewById(R.id.ETPassword);
        showPasswordButton = findViewById(R.id.BTShowPassword);
        showPasswordButton.setOnClickListener(view -> {
            try {
                if (passwordVisible == 0) {
                    passwordVisible = 1;
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.ic_visibility_on);
                    // Changing the input type moves the caret, so both branches put it back at the
                    // end of the text.
                    passwordInput.setSelection(passwordInput.getText().length());
                } else {
                    passwordVisible = 0;
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.ic_visibility_off);
                    passwordInput.setSelection(passwordInput.getText().length());
                }
            } catch (Exception ignored) {
            }
        });
        categoryInput = findViewById(R.id.ETKategori);
        categoryInput.setOnClickListener(view -> showCategoryDialog());
        // Both a tap and gaining focus open the dialog, because the first tap on an unfocused
        // field may only give it focus without firing the click listener.
        categoryInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) showCategoryDialog();
        });
        locationInput = findViewById(R.id.ETLokasi);
        locationInput.setOnClickListener(view -> {
            // Request code 1 routes the chosen coordinates to the location case of
            // onActivityResult. The focus listener below starts the same picker.
            Intent chooseLocation = new Intent(this, ChooseLocation.class);
            startActivityForResult(chooseLocation, 1);
        });
        locationInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Intent chooseLocation = new Intent(this, ChooseLocation.class);
                startActivityForResult(chooseLocation, 1);
            }
        });
        // Free-text address; it is stripped and validated only when Save is pressed.
        addressInput = findViewById(R.id.ETAlamat);
        openHourMondayInput = findViewById(R.id.ETOpenHourSenin);
        openHourMondayInput.setOnClickListener(view -> {
            // Monday is 1, and the other days follow in order up to Sunday as 7, matching the
            // cases in showOpenHourDialog.
            openHourTarget = 1;
            showOpenHourDialog();
        });
        openHourMondayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 1;
                showOpenHourDialog();
            }
        });
        openHourTuesdayInput = findViewById(R.id.ETOpenHourSelasa);
        openHourTuesdayInput.setOnClickListener(view -> {
            openHourTarget = 2;
            showOpenHourDialog();
        });
        openHourTuesdayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 2;
                showOpenHourDialog();
            }
        });
        openHourWednesdayInput = findViewById(R.id.ETOpenHourRabu);
        openHourWednesdayInput.setOnClickListener(view -> {
            openHourTarget = 3;
            showOpenHourDialog();
        });
        openHourWednesdayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 3;
                showOpenHourDialog();
            }
        });
        openHourThursdayInput = findViewById(R.id.ETOpenHourKamis);
        openHourThursdayInput.setOnClickListener(view -> {
            openHourTarget = 4;
            showOpenHourDialog();
        });
        openHourThursdayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 4;
                showOpenHourDialog();
            }
        });
        openHourFridayInput = findViewById(R.id.ETOpenHourJumat);
        openHourFridayInput.setOnClickListener(view -> {
            openHourTarget = 5;
            showOpenHourDialog();
        });
        openHourFridayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 5;
                showOpenHourDialog();
            }
        });
        openHourSaturdayInput = findViewById(R.id.ETOpenHourSabtu);
        openHourSaturdayInput.setOnClickListener(view -> {
            openHourTarget = 6;
            showOpenHourDialog();
        });
        openHourSaturdayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 6;
                showOpenHourDialog();
            }
        });
        openHourSundayInput = findViewById(R.id.ETOpenHourMinggu);
        openHourSundayInput.setOnClickListener(view -> {
            openHourTarget = 7;
            showOpenHourDialog();
        });
        openHourSundayInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openHourTarget = 7;
                showOpenHourDialog();
            }
        });
        tosCheckBox = findViewById(R.id.CBTos);
        TextView tosLabel = findViewById(R.id.TVTos);
        tosLabel.setOnClickListener(view -> {
            try {
                // A new untitled dialog with a WebView is built on each tap, so nothing is reused
                // between openings; the back button inside only cancels it.
                Dialog tosDialog = new Dialog(this);
                tosDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(tosDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                tosDialog.setContentView(R.layout.inc_dialog_webview);
                privacyWebView = tosDialog.findViewById(R.id.WVKonten);
                privacyWebView.setWebViewClient(new EditProfileWebViewClient(this));
                privacyWebView.setOnLongClickListener(EditProfileLongClickListener.INSTANCE);
                privacyWebView.setLongClickable(false);
                privacyWebView.setHapticFeedbackEnabled(false);
                privacyWebView.loadUrl("https://www.policy-host.example/kebijakan_privasi_mobile.html");
                ImageButton tosBack = tosDialog.findViewById(R.id.BTBack);
                tosBack.setOnClickListener(view2 -> tosDialog.cancel());
                tosDialog.show();
            } catch (Exception ignored) {
            }
        });
        // Span offsets are start-inclusive and end-exclusive character positions in this exact
        // sentence, so changing the wording means recomputing every one. The sentence is 59
        // characters long, so 41 to 59 ends exactly at its end; an offset past the end throws, and
        // the label is then shown unstyled.
        SpannableString tosTextColor = new SpannableString("Saya setuju dengan Kebijakan Privasi dan Syarat & Ketentuan");
        try {
            tosTextColor.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Saya setuju dengan
            tosTextColor.setSpan(new ForegroundColorSpan(Color.BLUE), 19, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Kebijakan Privasi
            tosTextColor.setSpan(new StyleSpan(Typeface.BOLD), 19, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tosTextColor.setSpan(new ForegroundColorSpan(Color.BLACK), 37, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // dan
            tosTextColor.setSpan(new ForegroundColorSpan(Color.BLUE), 41, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Syarat & Ketentuan
            tosTextColor.setSpan(new StyleSpan(Typeface.BOLD), 41, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {
        }
        tosLabel.setText(tosTextColor);
        Button saveProfileButton = findViewById(R.id.BTSaveProfile);
        saveProfileButton.setOnClickListener(view -> {
            // Set to 1 only when every required value passes the check below.
            int formComplete = 0;
            // Name and address are stripped to ASCII letters, digits and spaces before validation,
            // so input made only of other characters counts as empty. The password is kept as typed.
            merchantName = Utils.replaceText(nameInput, "[^A-Za-z0-9 ]", "");
            merchantPhone = phoneInput.getText().toString().trim();
            merchantPassword = passwordInput.getText().toString();
            address = Utils.replaceText(addressInput, "[^A-Za-z0-9 ]", "");
            // The country prefix +62 becomes a leading 0 before the checks, e.g. "+6281234567"
            // becomes "081234567", nine characters, which passes. Shorter or non-digit input shows
            // an error and is blanked, so the completeness check fails as well.
            merchantPhone = merchantPhone.replace("+62", "0");
            if ((merchantPhone.length() < 9) || !merchantPhone.matches("^[+]?[0-9]*$")) {
                Toast.makeText(this, getResources().getString(R.string.ErrPhoneUnvalid), Toast.LENGTH_LONG).show();
                merchantPhone = "";
            }
            // Each occurrence of the text 99999 in the joined id list becomes 0 before saving,
            // e.g. "4|99999" becomes "4|0".
            categoryIds = categoryIds.replace("99999", "0");
            // All text values must be non-empty, a photo must exist, neither coordinate may be
            // "0", and at least one of the fourteen hour values must be non-zero, so a week with
            // every day closed is rejected.
            if ((photo != null) && !merchantName.equals("") && !merchantPhone.equals("") && !merchantPassword.equals("") && !categoryIds.equals("") &&
                    !latitude.equals("") && !longitude.equals("") && !address.equals("") && !latitude.equals("0") && !longitude.equals("0") &&
                    ((mondayOpen != 0) || (mondayClose != 0) || (tuesdayOpen != 0) || (tuesdayClose != 0) || (wednesdayOpen != 0) || (wednesdayClose != 0) ||
                            (thursdayOpen != 0) || (thursdayClose != 0) || (fridayOpen != 0) || (fridayClose != 0) ||
                            (saturdayOpen != 0) || (saturdayClose != 0) || (sundayOpen != 0) || (sundayClose != 0)))
                formComplete = 1;
            // Completeness is checked before the terms box, so an incomplete form always shows the
            // empty-form error, whether or not the box is ticked.
            if (formComplete != 0) {
                if (tosCheckBox.isChecked()) {
                    new ProfileSaver().execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.ErrTOSAgrement), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.ErrFormEmpty), Toast.LENGTH_LONG).show();
            }
        });
        // The same start as the refresh button, but without the merchant-type check.
        categoryCodes = null;
        categoryNames = null;
        // AsyncTask.execute runs tasks one after another on a single background thread by default,
        // so the category request is sent before the profile request.
        new CategoryLoader().execute();
        new ProfileLoader().execute();
    }

    /**
     * Left-pads the number to four digits and puts a dot after the first two, e.g. 930 becomes
     * "0930" and then "09.30"; 1700 becomes "17.00". Any exception leaves the "00:00" default.
     */
    public static String formatHour(EditProfile activity, int hour) {
        String formattedHour = "00:00";
        try {
            formattedHour = String.format(Locale.CANADA, "%04d", hour);
            formattedHour = formattedHour.substring(0, 2) + "." + formattedHour.substring(2, 4);
        } catch (Exception ignored) {
        }
        return formattedHour;
    }

    /**
     * Scales the image by whichever factor makes both sides at least 250 and draws it centred on a
     * 250x150 canvas, cropping what overflows. For a 250x250 square the factor is max(1, 1) = 1,
     * the x offset is 0 and the y offset is (150 - 250) / 2 = -50, so 50 rows are cut from the top
     * and from the bottom. The sizes are floats, so 250 / 300 gives 0.833 and not 0.
     */
    public final Bitmap fitToBanner(Bitmap original) {
        float scaleFactor, originalWidth = original.getWidth(), originalHeight = original.getHeight();
        scaleFactor = Math.max(250 / originalWidth, 250 / originalHeight);
        float resizedWidth = originalWidth * scaleFactor;
        float resizedHeight = originalHeight * scaleFactor;
        float xTranslation = (250 - resizedWidth) / 2.0f;
        float yTranslation = (150 - resizedHeight) / 2.0f;
        RectF destinationRect = new RectF(xTranslation, yTranslation, resizedWidth + xTranslation, resizedHeight + yTranslation);
        Bitmap outputBitmap = Bitmap.createBitmap(250, 150, original.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(original, null, destinationRect, null);
        return outputBitmap;
    }

    @SuppressLint("StaticFieldLeak")
    public class CategoryLoader extends AsyncTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] voids) {
            String response = "";
            try {
                MultipartEntity httpRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                httpRequest.addPart("tipe", new StringBody(merchantType));
                // Any failure leaves the response empty, and the empty text then fails JSON
                // parsing in onPostExecute.
                response = apiClient.postForm("?cmd=eaplskbnmghfs", httpRequest);
            } catch (Exception ignored) {
            }
            return response;
        }

        @Override
        public void onPostExecute(Object result) {
            String response = (String) result;
            try {
                // Cleared first, so a failed or empty reply leaves both arrays null, which keeps
                // the category dialog closed instead of showing a stale list.
                categoryCodes = null;
                categoryNames = null;
                JSONObject responseData = new JSONObject(response);
                if (responseData.has("data_category")) {
                    JSONArray responseElements = responseData.getJSONArray("data_category");
                    if (responseElements.length() != 0) {
                        categoryCodes = new String[responseElements.length()];
                        categoryNames = new String[responseElements.length()];
                        String currentCategoryCode, currentCategoryName;
                        for (int categoryCounter = 0; categoryCounter < responseElements.length(); categoryCounter++) {
                            currentCategoryCode = responseElements.getJSONObject(categoryCounter).getString("id_category_merchant");
                            currentCategoryName = responseElements.getJSONObject(categoryCounter).getString("name");
                            // Ids are trimmed because they are later matched by exact equality
                            // against the "|"-separated ids from the profile.
                            categoryCodes[categoryCounter] = currentCategoryCode.trim();
                            categoryNames[categoryCounter] = currentCategoryName.trim();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ProfileLoader extends AsyncTask {
        @Override
        public void onPreExecute() {
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] voids) {
            String response = "";
            try {
                File photoFile = new File(Constants.cacheDirectory + "MR" + merchantId + ".oj");
                // Deletes this merchant's cached photo file, the same path ProfileSaver deletes
                // after a save. Errors are ignored, so the requests below still go out.
                if (photoFile.exists()) photoFile.delete();
            } catch (Exception ignored) {
            }
            try {
                // photo is written here on the background thread and shown in onPostExecute. If
                // loadImage throws, the profile request below is skipped and the response stays
                // empty.
                photo = apiClient.loadImage(1, merchantId, "?cmd=mcvbdf53ghts8&id_merchant=" + merchantId + "&token=" + token);
                MultipartEntity httpRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                httpRequest.addPart("id_merchant", new StringBody(String.valueOf(merchantId)));
                httpRequest.addPart("token", new StringBody(token));
                response = apiClient.postForm("?cmd=rdlskmvbnfg64", httpRequest);
            } catch (Exception ignored) {
            }
            return response;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onPostExecute(Object result) {
            String response = (String) result;
            String categoryName;
            int categoryNameCounter;
            double latitudeValue, longitudeValue;
            try {
                // The overlay is hidden before parsing, so it also goes away when the reply is
                // empty or malformed.
                loadingDialog.setVisibility(View.GONE);
                if (response.equals("")) return;
                JSONObject responseData = new JSONObject(response);
                merchantName = responseData.getString("name");
                merchantPhone = responseData.getString("phone");
                categoryIds = responseData.getString("kategori");
                latitude = responseData.getString("latitude");
                longitude = responseData.getString("longitude");
                address = responseData.getString("alamat");
                // Each hour arrives as text and must parse as an integer. A missing key or a
                // non-number throws, is caught, and leaves every input after that point as it was.
                mondayOpen = Integer.parseInt(responseData.getString("tp1a"));
                mondayClose = Integer.parseInt(responseData.getString("tp1b"));
                tuesdayOpen = Integer.parseInt(responseData.getString("tp2a"));
                tuesdayClose = Integer.parseInt(responseData.getString("tp2b"));
                wednesdayOpen = Integer.parseInt(responseData.getString("tp3a"));
                wednesdayClose = Integer.parseInt(responseData.getString("tp3b"));
                thursdayOpen = Integer.parseInt(responseData.getString("tp4a"));
                thursdayClose = Integer.parseInt(responseData.getString("tp4b"));
                fridayOpen = Integer.parseInt(responseData.getString("tp5a"));
                fridayClose = Integer.parseInt(responseData.getString("tp5b"));
                saturdayOpen = Integer.parseInt(responseData.getString("tp6a"));
                saturdayClose = Integer.parseInt(responseData.getString("tp6b"));
                sundayOpen = Integer.parseInt(responseData.getString("tp7a"));
                sundayClose = Integer.parseInt(responseData.getString("tp7b"));
                // A null photo leaves the button showing whatever image it had.
                if (photo != null) photoButton.setImageBitmap(photo);
                nameInput.setText(merchantName);
                phoneInput.setText(merchantPhone);
                categoryName = "";
                // Builds the category label by matching each "|"-separated id against the loaded
                // list, e.g. ids "3|7" whose codes carry names A and B give "A, B". If the list
                // has not arrived, the label stays blank while categoryIds still holds the ids.
                if (categoryCodes != null) {
                    // split takes a regular expression, so the bar is escaped; unescaped, it would
                    // split between every character.
                    String[] selectedCategories = categoryIds.split("\\|");
                    for (categoryNameCounter = 0; categoryNameCounter < selectedCategories.length; categoryNameCounter++) {
                        for (int categoryCodeCounter = 0; categoryCodeCounter < categoryCodes.length; categoryCodeCounter++) {
                            if (categoryCodes[categoryCodeCounter].equals(selectedCategories[categoryNameCounter])) {
                                if (categoryName.equals("")) categoryName = categoryNames[categoryCodeCounter];
                                else
                                    categoryName += ", " + categoryNames[categoryCodeCounter];
                            }
                        }
                    }
                }
                categoryInput.setText(categoryName);
                // Coordinates arrive as integer micro-degrees
                latitudeValue = Integer.parseInt(latitude) / 1000000.0;
                longitudeValue = Integer.parseInt(longitude) / 1000000.0;
                // e.g. "-6200000" becomes -6.2 and shows as "-6.200000". Locale.CANADA keeps the
                // decimal separator a dot.
                locationInput.setText(String.format(Locale.CANADA, "%.6f", latitudeValue) + " , " + String.format(Locale.CANADA, "%.6f", longitudeValue));
                addressInput.setText(address);
                // Each day first shows its hhmm range through formatHour, then is overwritten with
                // the TUTUP label when both values are 0, the same rule the open-hour dialog uses.
                openHourMondayInput.setText("Senin ( " + formatHour(EditProfile.this, mondayOpen) + " s/d " + formatHour(EditProfile.this, mondayClose) + " )");
                if ((mondayOpen == 0) && (mondayClose == 0)) openHourMondayInput.setText("Senin ( TUTUP )");
                openHourTuesdayInput.setText("Selasa ( " + formatHour(EditProfile.this, tuesdayOpen) + " s/d " + formatHour(EditProfile.this, tuesdayClose) + " )");
                if ((tuesdayOpen == 0) && (tuesdayClose == 0)) openHourTuesdayInput.setText("Selasa ( TUTUP )");
                openHourWednesdayInput.setText("Rabu ( " + formatHour(EditProfile.this, wednesdayOpen) + " s/d " + formatHour(EditProfile.this, wednesdayClose) + " )");
                if ((wednesdayOpen == 0) && (wednesdayClose == 0)) openHourWednesdayInput.setText("Rabu ( TUTUP )");
                openHourThursdayInput.setText("Kamis ( " + formatHour(EditProfile.this, thursdayOpen) + " s/d " + formatHour(EditProfile.this, thursdayClose) + " )");
                if ((thursdayOpen == 0) && (thursdayClose == 0))
                    openHourThursdayInput.setText("Kamis ( TUTUP )");
                openHourFridayInput.setText("Jum'at ( " + formatHour(EditProfile.this, fridayOpen) + " s/d " + formatHour(EditProfile.this, fridayClose) + " )");
                if ((fridayOpen == 0) && (fridayClose == 0))
                    openHourFridayInput.setText("Jum'at ( TUTUP )");
                openHourSaturdayInput.setText("Sabtu ( " + formatHour(EditProfile.this, saturdayOpen) + " s/d " + formatHour(EditProfile.this, saturdayClose) + " )");
                if ((saturdayOpen == 0) && (saturdayClose == 0))
                    openHourSaturdayInput.setText("Sabtu ( TUTUP )");
                openHourSundayInput.setText("Minggu ( " + formatHour(EditProfile.this, sundayOpen) + " s/d " + formatHour(EditProfile.this, sundayClose) + " )");
                if ((sundayOpen == 0) && (sundayClose == 0))
                    openHourSundayInput.setText("Minggu ( TUTUP )");
            } catch (Exception ignored) {
            }
        }
    }

    public final void showCategoryDialog() {
        try {
            // The selection and the field are cleared before the dialog opens. If the dialog is
            // dismissed without OK, or the category list never loaded, both stay empty and saving
            // is blocked.
            categoryIds = "";
            categoryInput.setText("");
            if (categoryCodes != null) {
                LinearLayout dialogContentLayout;
                Dialog categoryDialog = new Dialog(this);
                categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(categoryDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                categoryDialog.setContentView(R.layout.inc_dialog_pilih_kategori);
                dialogContentLayout = categoryDialog.findViewById(R.id.LLKategori);
                // One checkbox per loaded category, added in list order, so index i of
                // categoryBoxes, categoryCodes and categoryNames refers to the same category.
                categoryBoxes = new CheckBox[categoryCodes.length];
                for (int categoryIdCounter = 0; categoryIdCounter < categoryCodes.length; categoryIdCounter++) {
                    CheckBox currentCategoryCheckBox = new CheckBox(this);
                    currentCategoryCheckBox.setText(categoryNames[categoryIdCounter]);
                    categoryBoxes[categoryIdCounter] = currentCategoryCheckBox;
                    dialogContentLayout.addView(currentCategoryCheckBox);
                }
                Button categoryOK = categoryDialog.findViewById(R.id.BTOKKategori);
                // OK appends to categoryIds, which was emptied when the dialog opened, so only the
                // boxes ticked in this dialog are kept.
                categoryOK.setOnClickListener(view -> {
                    String categoryName = "";
                    for (int categoryCounter = 0; categoryCounter < categoryCodes.length; categoryCounter++) {
                        if (categoryBoxes[categoryCounter].isChecked()) {
                            // Ids are joined with "|" and names with ", ". The trailing separators
                            // are cut below, so two picks give e.g. "3|7". If nothing is checked,
                            // categoryIds and the field stay empty.
                            categoryIds += categoryCodes[categoryCounter] + "|";
                            categoryName += categoryNames[categoryCounter] + ", ";
                        }
                    }
                    if (categoryIds.length() != 0) {
                        // Drops the last "|" from the ids and the trailing ", " from the names.
                        categoryIds = categoryIds.substring(0, categoryIds.length() - 1);
                        categoryName = categoryName.substring(0, categoryName.length() - 2);
                        categoryInput.setText(categoryName);
                    }
                    // The dialog closes after OK even when nothing was ticked.
                    categoryDialog.cancel();
                });
                categoryDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    public final void showOpenHourDialog() {
        try {
            // A new dialog is built on each call; the OK handler below captures its spinners, and
            // it reads openHourTarget at click time.
            Dialog openHourDialog = new Dialog(this);
            openHourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(openHourDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            openHourDialog.setContentView(R.layout.inc_dialog_pilih_jambuka);
            Spinner openHourSpinner, closeHourSpinner;
            openHourSpinner = openHourDialog.findViewById(R.id.SPBuka);
            closeHourSpinner = openHourDialog.findViewById(R.id.SPTutup);
            Button openHourOK = openHourDialog.findViewById(R.id.BTOKJamBuka);
            openHourOK.setOnClickListener(view -> {
                // A range is accepted only when open, as read by Utils.parseSelectedInt, is
                // strictly less than close, e.g. 800 to 1700. Both 0 marks the day with the TUTUP
                // label. Any other pair, such as equal non-zero values or close before open, is
                // rejected with a toast and leaves the day unchanged.
                if (Utils.parseSelectedInt(openHourSpinner, ":", "") < Utils.parseSelectedInt(closeHourSpinner, ":", "")) {
                    switch (openHourTarget) {
                        case 1:
                            mondayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            mondayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            // The label copies the spinner text as displayed, while the stored
                            // field holds the parsed number.
                            openHourMondayInput.setText("Senin ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                        case 2:
                            tuesdayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            tuesdayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            openHourTuesdayInput.setText("Selasa ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                        case 3:
                            wednesdayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            wednesdayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            openHourWednesdayInput.setText("Rabu ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                        case 4:
                            thursdayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            thursdayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            openHourThursdayInput.setText("Kamis ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                        case 5:
                            fridayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            fridayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            openHourFridayInput.setText("Jum'at ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                        case 6:
                            saturdayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            saturdayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            openHourSaturdayInput.setText("Sabtu ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                        case 7:
                            sundayOpen = Utils.parseSelectedInt(openHourSpinner, ":", "");
                            sundayClose = Utils.parseSelectedInt(closeHourSpinner, ":", "");
                            openHourSundayInput.setText("Minggu ( " + openHourSpinner.getSelectedItem().toString() + " s/d " + closeHourSpinner.getSelectedItem().toString() + " )");
                            break;
                    }
                } else if ((Utils.parseSelectedInt(openHourSpinner, ":", "") == 0) && (Utils.parseSelectedInt(closeHourSpinner, ":", "") == 0)) {
                    switch (openHourTarget) {
                        case 1:
                            mondayOpen = 0;
                            mondayClose = 0;
                            openHourMondayInput.setText("Senin ( TUTUP )");
                            break;
                        case 2:
                            tuesdayOpen = 0;
                            tuesdayClose = 0;
                            openHourTuesdayInput.setText("Selasa ( TUTUP )");
                            break;
                        case 3:
                            wednesdayOpen = 0;
                            wednesdayClose = 0;
                            openHourWednesdayInput.setText("Rabu ( TUTUP )");
                            break;
                        case 4:
                            thursdayOpen = 0;
                            thursdayClose = 0;
                            openHourThursdayInput.setText("Kamis ( TUTUP )");
                            break;
                        case 5:
                            fridayOpen = 0;
                            fridayClose = 0;
                            openHourFridayInput.setText("Jum'at ( TUTUP )");
                            break;
                        case 6:
                            saturdayOpen = 0;
                            saturdayClose = 0;
                            openHourSaturdayInput.setText("Sabtu ( TUTUP )");
                            break;
                        case 7:
                            sundayOpen = 0;
                            sundayClose = 0;
                            openHourSundayInput.setText("Minggu ( TUTUP )");
                            break;
                    }
                } else
                    Toast.makeText(this, "Jam buka dan tutup merchant tidak valid!", Toast.LENGTH_LONG).show();
                // The dialog closes after OK whatever the outcome.
                openHourDialog.cancel();
            });
            openHourDialog.show();
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results carrying data are handled, so cancelling a picker leaves the
        // current values untouched.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                switch (requestCode) {
                    case 1:
                        try {
                            double googleLatitude = data.getDoubleExtra("latitude", 0.0);
                            double googleLongitude = data.getDoubleExtra("longitude", 0.0);
                            // Converts degrees to integer micro-degrees, the same form
                            // ProfileLoader reads; the cast truncates toward zero, e.g. -6.2000009
                            // gives -6200000. A missing extra gives 0.0, which becomes "0" and
                            // fails the save check.
                            latitude = String.valueOf((int) (googleLatitude * 1000000));
                            longitude = String.valueOf((int) (googleLongitude * 1000000));
                            locationInput.setText(String.format(Locale.CANADA, "%.6f", googleLatitude) + " , " + String.format(Locale.CANADA, "%.6f", googleLongitude));
                        } catch (Exception ignored) {
                        }
                        break;
                    case 3:
                        try {
                            Uri pickedPhoto = data.getData();
                            // The picked image is decoded at full size here, and setPhoto then
                            // scales and crops it.
                            InputStream photoStream = getContentResolver().openInputStream(pickedPhoto);
                            Bitmap selectedImageBanner = BitmapFactory.decodeStream(photoStream);
                            photoStream.close();
                            setPhoto(selectedImageBanner);
                        } catch (Exception ignored) {
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same as the header back button: start Home and close this task's activities.
        startActivity(new Intent(this, Home.class));
        finishAffinity();
    }

    /**
     * Scales the image so both sides reach at least 250 and centre-crops it to a 250x250 square.
     * For 500x1000 the factor is max(0.5, 0.25) = 0.5, giving 250x500 drawn at y = -125, so the
     * middle 250 rows are kept. The square becomes resizedPhoto, and the banner cut from it
     * becomes photo.
     */
    public final void setPhoto(Bitmap originalBitmap) {
        float scaleFactor;
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        scaleFactor = Math.max(250f / originalWidth, 250f / originalHeight);
        float xTranslation = (250 - (originalWidth * scaleFactor)) / 2;
        float yTranslation = (250 - (originalHeight * scaleFactor)) / 2;
        RectF destinationRect = new RectF(xTranslation, yTranslation, (originalWidth * scaleFactor) + xTranslation, (originalHeight * scaleFactor) + yTranslation);
        Bitmap outputBitmap = Bitmap.createBitmap(250, 250, originalBitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(originalBitmap, null, destinationRect, null);
        resizedPhoto = outputBitmap;
        photo = fitToBanner(resizedPhoto);
        photoButton.setImageBitmap(photo);
        // The rotate button is made visible here once a banner has been built from a picked photo.
        if (photo != null) rotateButton.setVisibility(View.VISIBLE);
        // The decoded original is recycled after both bitmaps are drawn from it, so it must not be
        // used after this call.
        originalBitmap.recycle();
    }

    @SuppressLint("StaticFieldLeak")
    public class ProfileSaver extends AsyncTask {
        @Override
        public void onPreExecute() {
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] voids) {
            String response = "";
            try {
                MultipartEntity httpRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                ByteArrayOutputStream bitmapOutputStream = new ByteArrayOutputStream();
                // photo is non-null here because the save check requires it; it is encoded as JPEG
                // at quality 90.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, bitmapOutputStream);
                byte[] byteArray = bitmapOutputStream.toByteArray();
                httpRequest.addPart("id_merchant", new StringBody(merchantId));
                httpRequest.addPart("token", new StringBody(token));
                httpRequest.addPart("password", new StringBody(merchantPassword));
                httpRequest.addPart("kategori", new StringBody(categoryIds));
                httpRequest.addPart("name", new StringBody(merchantName));
                httpRequest.addPart("phone", new StringBody(merchantPhone));
                httpRequest.addPart("address", new StringBody(address));
                httpRequest.addPart("latitude", new StringBody(latitude));
                httpRequest.addPart("longitude", new StringBody(longitude));
                httpRequest.addPart("foto_merchant", new ByteArrayBody(byteArray, "Foto Merchant.JPG"));
                // Hours go as decimal text, e.g. 930 as "930", under the same tp keys
                // ProfileLoader reads.
                httpRequest.addPart("tp1a", new StringBody(String.valueOf(mondayOpen)));
                httpRequest.addPart("tp1b", new StringBody(String.valueOf(mondayClose)));
                httpRequest.addPart("tp2a", new StringBody(String.valueOf(tuesdayOpen)));
                httpRequest.addPart("tp2b", new StringBody(String.valueOf(tuesdayClose)));
                httpRequest.addPart("tp3a", new StringBody(String.valueOf(wednesdayOpen)));
                httpRequest.addPart("tp3b", new StringBody(String.valueOf(wednesdayClose)));
                httpRequest.addPart("tp4a", new StringBody(String.valueOf(thursdayOpen)));
                httpRequest.addPart("tp4b", new StringBody(String.valueOf(thursdayClose)));
                httpRequest.addPart("tp5a", new StringBody(String.valueOf(fridayOpen)));
                httpRequest.addPart("tp5b", new StringBody(String.valueOf(fridayClose)));
                httpRequest.addPart("tp6a", new StringBody(String.valueOf(saturdayOpen)));
                httpRequest.addPart("tp6b", new StringBody(String.valueOf(saturdayClose)));
                httpRequest.addPart("tp7a", new StringBody(String.valueOf(sundayOpen)));
                httpRequest.addPart("tp7b", new StringBody(String.valueOf(sundayClose)));
                response = apiClient.postForm("?cmd=slapodtryfhsw", httpRequest);
            } catch (Exception ignored) {
            }
            return response;
        }

        @Override
        public void onPostExecute(Object result) {
            String response = (String) result;
            Intent home;
            try {
                loadingDialog.setVisibility(View.GONE);
                // An empty or non-JSON reply throws here and is swallowed, so the user sees only
                // the overlay disappear.
                JSONObject responseData = new JSONObject(response);
                if (responseData.has("res_code")) {
                    // res_code 1 is success and 0 a failure reported with its message. Any other
                    // code, or a missing one, does nothing and leaves the form as it is.
                    switch (Integer.parseInt(responseData.getString("res_code"))) {
                        case 1:
                            Toast.makeText(EditProfile.this, responseData.getString("res_message"), Toast.LENGTH_LONG).show();
                            session.openDatabase();
                            // Stores the new name together with the unchanged id, type and token
                            // in the local session before leaving.
                            session.saveData(merchantId, merchantType, token, merchantName);
                            session.close();
                            // Deletes this merchant's cached photo file, the same path
                            // ProfileLoader clears.
                            new File(Constants.cacheDirectory + "MR" + merchantId + ".oj").delete();
                            home = new Intent(EditProfile.this, Home.class);
                            startActivity(home);
                            finishAffinity();
                            break;
                        case 0:
                            Toast.makeText(EditProfile.this, responseData.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
