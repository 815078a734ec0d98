/*
 * Runs the merchant's home screen. It reads the stored merchant id, token and name from the local
 * database, fetches the profile and photo, and shows the order history as an in-progress list and
 * a completed list. It also lets the merchant switch the shop's status and opens a side menu with
 * navigation and contact options. Each server call runs in an AsyncTask inner class that posts a
 * multipart form through apiLoader and reads or writes shared activity fields such as
 * merchantName, status and the two order arrays. onCreate must load the id and token and find
 * every view before the first task or tab call runs. A broadcast receiver, registered only between
 * onResume and onPause, reloads the history.
 */
package com.lordedor.kojekmerchant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.helpers.Utils;
import app.ui.HideViewAnimationListener;
import app.ui.HomeClickListener;
import app.ui.HomeGroupClickListener;
import app.ui.ImageLoader;
import app.ui.CrashHandler;
import app.ui.DatabaseHelper;
import app.ui.MenuAdapter;
import app.ui.MenuSection;
import app.ui.ShowViewAnimationListener;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity's fields are shared state for its inner tasks. Background work reads merchantId,
 * token and status, and writes merchantPhoto and the order arrays. onPostExecute then pushes those
 * values into the views on the UI thread.
 */
public class Home extends AppCompatActivity {

    public RelativeLayout loadingDialog;
    public ImageView blackOverlay, merchantPhotoView;
    public static SlidingMenu sideMenu;

    /**
     * Each task's network post and image download goes through this one loader, which is built
     * with the activity as its context when the field is initialised.
     */
    public ImageLoader apiLoader = new ImageLoader(this);
    public DatabaseHelper dbHelper = new DatabaseHelper(this);

    /**
     * Both values are filled from the local database in onCreate and are sent with every server
     * request, so no task may start before that read.
     */
    public String merchantId, token;
    public String merchantName;
    public Bitmap merchantPhoto;

    public Switch statusSwitch;
    public TextView nameView, addressView, openHourView;
    public ListView listOnProgress, listCompleted;
    public Button onProgressButton, completedButton;
    /**
     * A null array stands for an empty list. The history task replaces both arrays on each load
     * that returns a "data_history" field.
     */
    public Order[] onProgressOrders = null, completedOrders;

    /**
     * status follows the switch, 1 when checked and 0 when not. The click handler sets it just
     * before StatusUpdateTask sends it, and the profile task overwrites it from the server.
     * firstStart holds the launching intent's "first_start" extra.
     */
    public int status, firstStart = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before any setup work, so an uncaught exception thrown later in onCreate
        // already reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.home_layout);
        // permitAll lifts every StrictMode thread check on the main thread, so no operation
        // started from it is flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A failure while copying is ignored, and openDatabase below still runs.
        try{
            dbHelper.copyIfMissing();
        }
        catch (Exception exH){
        }

        // The database is opened only for this read and closed right after. Of the returned row,
        // index 0 is the merchant id, 2 the token and 3 the name; index 1 is not read here.
        dbHelper.openDatabase();
        String[] userData = dbHelper.loadData();
        dbHelper.close();

        merchantId = userData[0];
        token = userData[2];
        merchantName = userData[3];

        RelativeLayout headerLayout = findViewById(R.id.inc_header);

        ImageButton menuButton = headerLayout.findViewById(R.id.BTMenu);
        // The menu button uses a shared singleton listener instead of a per-activity one.
        menuButton.setOnClickListener(HomeClickListener.INSTANCE);

        ImageButton refreshButton = headerLayout.findViewById(R.id.BTRefresh);
        // Refresh reloads the profile, switches to the in-progress tab and reloads the history.
        // The two tasks run independently, so either may finish first.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                (new MerchantProfileTask()).execute();
                showOnProgressTab();
                loadOrderHistory();
            }
        });

        loadingDialog = findViewById(R.id.DialogLoading);
        // Tapping the loading overlay only hides it; the task that showed it keeps running and
        // hides it again when done.
        loadingDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadingDialog.setVisibility(View.GONE);
            }
        });

        blackOverlay = findViewById(R.id.IVBlackTrans);
        merchantPhotoView = findViewById(R.id.IVFotoMerchant);

        statusSwitch = findViewById(R.id.SWStatus);
        // A click listener is used rather than a checked-change listener, so the tasks' own
        // setChecked calls never trigger a new status post.
        statusSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The field is written before the task starts because doInBackground reads status,
                // not the switch.
                if (statusSwitch.isChecked()) {
                    status = 1;
                    (new StatusUpdateTask()).execute();
                } else {
                    status = 0;
                    (new StatusUpdateTask()).execute();
                }
            }
        });

        nameView = findViewById(R.id.TVNamaMerchant);
        addressView = findViewById(R.id.TVAlamat);
        openHourView = findViewById(R.id.TVJamBuka);

        listOnProgress = findViewById(R.id.LIOnProgress);
        // Both lists are made clickable so the item listeners set after each history load receive
        // taps.
        listOnProgress.setClickable(true);
        listCompleted = findViewById(R.id.LICompleted);
        listCompleted.setClickable(true);

        RelativeLayout tabHistory = findViewById(R.id.inc_menu_history);

        onProgressButton = tabHistory.findViewById(R.id.BTOnProgress);
        onProgressButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showOnProgressTab();
            }
        });

        // Mirrors showOnProgressTab with the two lists and buttons swapped: this tab is shown and
        // highlighted, and the other is hidden and dimmed.
        completedButton = tabHistory.findViewById(R.id.BTCompleted);
        completedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listCompleted.setVisibility(View.VISIBLE);
                completedButton.setTextColor(Color.parseColor("#333333"));
                completedButton.setBackgroundResource(R.mipmap.bg_menu_history_on);

                listOnProgress.setVisibility(View.GONE);
                onProgressButton.setTextColor(Color.parseColor("#999999"));
                onProgressButton.setBackgroundResource(R.mipmap.bg_menu_history_off);
            }
        });

        (new MerchantProfileTask()).execute();

        // Any exception while building the animations, fragment or side menu is swallowed, and the
        // rest of onCreate still runs.
        try {
            Animation showAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);
            showAlphaAnim.setAnimationListener(new ShowViewAnimationListener(this));

            Animation hideAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            hideAlphaAnim.setAnimationListener(new HideViewAnimationListener(this));

            // The fragment is found by the tag "task_fragment". After a recreation, the retained
            // instance is put back into the container with replace, instead of a second copy being
            // added.
            FragmentManager fm = this.getFragmentManager();
            Fragment mFragment = fm.findFragmentByTag("task_fragment");
            if (mFragment == null) {
                mFragment = new SlidingMenuFragment();
                fm.beginTransaction().add(R.id.slidingmenu, mFragment, "task_fragment").commit();
                // The fragment's own onCreate also sets retain-instance, so the flag holds
                // whichever runs first.
                mFragment.setRetainInstance(true);
            } else {
                fm.beginTransaction().replace(R.id.slidingmenu, mFragment, "task_fragment").commit();
            }

            // sideMenu is static so the static fragment's child-click handler can reach it without
            // a Home reference.
            sideMenu = new SlidingMenu(this);
            sideMenu.setMode(SlidingMenu.LEFT);
            sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            sideMenu.setShadowWidthRes(R.dimen.shadow_width);
            sideMenu.setShadowDrawable(R.drawable.slidemenu_shadow);
            sideMenu.setBehindOffset(140);
            sideMenu.setFadeEnabled(true);
            sideMenu.setFadeDegree(0.65f);
            sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            sideMenu.setMenu(R.layout.slidingmenu);
            // The black overlay fades in as the menu opens and fades out as it closes, using the
            // two animations loaded above.
            sideMenu.setOnOpenListener(() -> blackOverlay.startAnimation(showAlphaAnim));
            sideMenu.setOnCloseListener(() -> blackOverlay.startAnimation(hideAlphaAnim));
        } catch (Exception e8) {
        }

        // Runs only after all views are found and the id and token are loaded, because both calls
        // rely on them.
        showOnProgressTab();
        loadOrderHistory();

        // Only an intent extra "first_start" equal to 1 triggers the update check. A missing
        // extra defaults to 0.
        firstStart = getIntent().getIntExtra("first_start", 0);
        if(firstStart == 1){
            (new UpdateCheckTask()).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver listens for two actions and reloads the history for either. Registering
        // here and unregistering in onPause limits refreshes to while the screen is in the
        // foreground.
        try {
            IntentFilter refreshFilter = new IntentFilter("OrderOnProcessRefresh");
            refreshFilter.addAction("OrderTakenRefresh");
            registerReceiver(refreshReceiver, refreshFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Created at field initialisation, before onCreate. onReceive ignores the intent's contents
     * and the action that arrived.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshOrders(Home.this);
        }
    };

    /**
     * Static so other code can trigger a reload given only a Home instance.
     */
    public static void refreshOrders(Home home) {
        home.loadOrderHistory();
    }

    /**
     * Each dialog row is matched by its position in the ArrayOpsiContact string array. Position 0
     * places a call, 1 opens SMS, 2 opens a chat link with SMS as the fallback, and 3 opens an
     * email chooser. Reordering that array changes which action each row runs.
     */
    public static void showContactDialog(Home home) {
        AlertDialog.Builder builder = new AlertDialog.Builder(home, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        builder.setTitle(home.getResources().getString(R.string.DialogOpsiContactUs));
        builder.setItems(home.getResources().getStringArray(R.array.ArrayOpsiContact), (dialog, pos) -> {
            dialog.dismiss();

            if(pos == 0){
                home.callSupport();
            }
            else if(pos == 1){
                home.openSms();
            }
            else if (pos == 2) {
                // Two package names are probed in turn. Finding either one sets the flag; finding
                // neither leaves it false.
                boolean isWhatsappInstalled = false;
                try {
                    try {
                        home.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                        isWhatsappInstalled = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        try {
                            home.getPackageManager().getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
                            isWhatsappInstalled = true;
                        } catch (PackageManager.NameNotFoundException ee) {
                            isWhatsappInstalled = false;
                        }
                    }
                } catch (Exception e) {
                }

                // The return skips the SMS fallback only when the chat link starts. If no activity
                // handles it, execution falls through to openSms.
                if (isWhatsappInstalled) {
                    try {
                        home.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+6281200000000")));
                        return;
                    } catch (ActivityNotFoundException e) {
                    }
                }

                home.openSms();

            } else if (pos == 3) {
                try {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@merchant.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, home.getResources().getString(R.string.AboutEmailSubject));
                    // The message/rfc822 type limits the chooser to apps that accept email
                    // messages.
                    email.setType("message/rfc822");
                    home.startActivity(Intent.createChooser(email, home.getResources().getString(R.string.AboutEmailDialogTitle)));
                } catch (Exception e) {
                }
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog is shown through the shared helper with 0 as its first argument, as the
        // back-press and close dialogs also do.
        Utils.showDialogWithBackground(0, dialog.getWindow(), dialog);
    }

    /**
     * Tries up to three routes in order: a view intent with the SMS type and an "address" extra,
     * then an SMSTO intent with the number encoded in its URI, then a toast when neither finds an
     * activity.
     */
    @SuppressLint("IntentReset")
    public final void openSms() {
        try {
            Intent sms = new Intent(Intent.ACTION_VIEW);
            // setType on the next line clears this data, so the first intent carries only the type
            // and the address extra.
            sms.setData(Uri.parse("smsto:"));
            sms.setType("vnd.android-dir/mms-sms");
            sms.putExtra("address", "+6281200000000");
            startActivity(sms);
        } catch (ActivityNotFoundException e) {
            try {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setData(Uri.parse("smsto:" + Uri.encode("+6281200000000")));
                startActivity(smsIntent);
            } catch (ActivityNotFoundException ee) {
                Toast.makeText(this, getResources().getString(R.string.ErrSMSFunctionUnavalibale), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Without CALL_PHONE, the permission is requested with code 1 and the method returns;
     * onRequestPermissionsResult calls it again once the permission is granted. With the
     * permission, the call is placed and any failure is ignored.
     */
    public final void callSupport() {
        String[] phonePermission = new String[]{Manifest.permission.CALL_PHONE};

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, phonePermission, 1);
        } else {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:+6281200000000"));
                startActivity(callIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A static nested class, so the system can recreate it without a Home instance. It reaches the
     * activity only through getActivity and the static sideMenu field.
     */
    public static class SlidingMenuFragment extends Fragment implements ExpandableListView.OnChildClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // One "Info" section holds four items with ids 201 to 204. onChildClick matches on
            // those ids, so they must stay in step with the switch there.
            ArrayList<MenuSection> menu = new ArrayList<MenuSection>();

            MenuSection group1 = new MenuSection("Info");
            group1.addItem(201L, getResources().getString(R.string.SM1), "bt_ba");
            group1.addItem(202L, getResources().getString(R.string.SM2), "bt_bb");
            group1.addItem(203L, getResources().getString(R.string.SM3), "bt_bc");
            group1.addItem(204L, getResources().getString(R.string.SM4), "bt_bd");
            menu.add(group1);

            View rootView = inflater.inflate(R.layout.slidingmenu_fragment, container, false);

            ExpandableListView mMenu = rootView.findViewById(R.id.slidingmenu_view);
            mMenu.setGroupIndicator(null);
            MenuAdapter mNavigationDrawerAdapter = new MenuAdapter(getActivity(), menu);
            mMenu.setAdapter(mNavigationDrawerAdapter);
            mMenu.setOnGroupClickListener(HomeGroupClickListener.INSTANCE);
            mMenu.setOnChildClickListener(this);

            // Every group is expanded up front so the items are visible without tapping a header.
            // Group clicks go to HomeGroupClickListener.
            for (int i = 0; i < mNavigationDrawerAdapter.getGroupCount(); i++)
                mMenu.expandGroup(i);

            try {
                // If the host activity is not a Home, the cast throws, the exception is swallowed,
                // and the title keeps its layout text.
                Home homePointer = (Home) getActivity();

                TextView title = rootView.findViewById(R.id.TVJudul);
                title.setText(homePointer.merchantName);
            } catch (Exception e8) {
            }

            return rootView;
        }

        /**
         * Dispatches on the item id rather than its position. 201 opens the profile editor and
         * finishes this activity, 202 opens the menu editor, 203 shows the contact dialog, and 204
         * opens About. Every id then reaches sideMenu.b(), and false is returned.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int group_clicked, int child_clicked, long id) {
            Intent intent;

            switch ((int) id) {
                case 201:
                    intent = new Intent(getActivity(), EditProfile.class);
                    startActivity(intent);
                    // Only the profile editor finishes Home, so backing out of that editor does
                    // not return to this instance.
                    getActivity().finish();
                    break;
                case 202:
                    intent = new Intent(getActivity(), EditMenu.class);
                    startActivity(intent);
                    break;
                case 203:
                    try {
                        Home homePointer = (Home) getActivity();
                        showContactDialog(homePointer);
                    } catch (Exception e) {
                    }
                    break;
                case 204:
                    intent = new Intent(getActivity(), About.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

            sideMenu.b();
            return false;
        }

        /**
         * Returns true for any arguments.
         */
        public static boolean allowChildClick(ExpandableListView parent, View view, int groupPosition, long id) {
            return true;
        }
    }

    //==============================================================================================================================================================================
    //HISTORY HANDLER
    //==============================================================================================================================================================================

    public final void loadOrderHistory() {
        (new OrderHistoryTask()).execute();
    }

    /**
     * Shows the in-progress list with the active button style and hides the completed list with
     * the inactive style. It needs the views found in onCreate.
     */
    public final void showOnProgressTab() {
        listOnProgress.setVisibility(View.VISIBLE);
        onProgressButton.setTextColor(Color.parseColor("#333333"));
        onProgressButton.setBackgroundResource(R.mipmap.bg_menu_history_on);

        listCompleted.setVisibility(View.GONE);
        completedButton.setTextColor(Color.parseColor("#999999"));
        completedButton.setBackgroundResource(R.mipmap.bg_menu_history_off);
    }

    @Override
    public void onBackPressed() {
        // When sideMenu.isActivated() is false, a confirm dialog appears instead: the positive
        // button finishes the activity and the negative one only cancels the dialog.
        if (sideMenu.isActivated()) {
            sideMenu.b();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(getResources().getString(R.string.HomeDialogCloseApp))
                    .setPositiveButton(getResources().getString(R.string.DialogPositiveBT), (dialog, id) -> finish())
                    .setNegativeButton(getResources().getString(R.string.DialogNegativeBT), (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            Utils.showDialogWithBackground(0, alert.getWindow(), alert);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request code is not checked. Any result whose first permission is granted retries
        // the call, and callSupport is the only place on this screen that requests a permission.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            callSupport();
        }
    }

    /**
     * The positive button tries the store app's market URI first and falls back to the web store
     * page. A failure on both, or while building the dialog, is silently ignored.
     */
    public static void showUpdateDialog(final Home parent) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(parent.getResources().getString(R.string.DialogAppNeedUpdate)).setPositiveButton(parent.getResources().getString(R.string.DialogPositiveBT), (dialog, id) -> {
                try {
                    parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lordedor.kojekmerchant")));
                } catch (Exception e1) {
                    try {
                        parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lordedor.kojekmerchant")));
                    } catch (Exception e2) {
                    }
                }
            });
            builder.setNegativeButton(parent.getResources().getString(R.string.DialogNegativeBT), (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            // ColorDrawable(0) is fully transparent, so only the dialog's own content is drawn,
            // without a window background.
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            alert.show();
        } catch (Exception e) {
        }
    }

    //==============================================================================================================================================================================
    //ASYNCTASK CLASSES
    //==============================================================================================================================================================================

    @SuppressLint("StaticFieldLeak")
    public class MerchantProfileTask extends AsyncTask {
        @Override
        public void onPreExecute() {
        }

        /**
         * The merchant photo is fetched first and stored in merchantPhoto, then the profile form
         * is posted. An exception returns whatever result holds at that point, so "" if the post
         * never completed, even though the photo may already be loaded.
         */
        @Override
        public Object doInBackground(Object[] objects) {
            String result = "";
            try {
                merchantPhoto = apiLoader.loadImage(1, merchantId, "?cmd=mcvbdf53ghts8&id_merchant=" + merchantId + "&token=" + token);

                MultipartEntity rp = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                rp.addPart("id_merchant", new StringBody(String.valueOf(merchantId)));
                rp.addPart("token", new StringBody(token));
                result = apiLoader.postForm("?cmd=lapsfgdre563s", rp);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        public void onPostExecute(final Object result) {
            // An empty reply skips all updates and leaves the screen as it was.
            String postResult = (String) result;

            try {
                if (!postResult.equals("")) {
                    JSONObject response = new JSONObject(postResult);

                    if (response.has("res_code")) {
                        // Only codes 1 and 9 are handled; any other code changes nothing. Code 9
                        // clears the stored data, opens SignIn and closes this task's activities.
                        switch (Integer.parseInt(response.getString("res_code"))) {
                            case 1:
                                merchantName = response.getString("name");

                                String merchantType = response.getString("tipe");
                                // The local row is written only when both the name and the type
                                // are non-empty, so blank server values never overwrite the stored
                                // ones.
                                if (!merchantName.equals("") && !merchantType.equals("")) {
                                    dbHelper.openDatabase();
                                    try {
                                        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                                        ContentValues values = new ContentValues();
                                        values.put("b", merchantType);
                                        values.put("d", merchantName);
                                        // Writes the type and name into the local table row whose
                                        // id is 1, the same row loadData reads at startup.
                                        writableDatabase.update("tb_a", values, "id='1'", null);
                                    } catch (Exception e1) {
                                    }
                                    dbHelper.close();
                                }

                                String merchantAddress = response.getString("address");
                                String hourText, openHour = response.getString("open_hour");

                                // An empty open_hour shows the closed text. Otherwise the hours
                                // are appended to the open text, so "08:00-17:00" shows as the
                                // OthersTodayOpen string, a space, then 08:00-17:00.
                                if (openHour.equals("")) {
                                    hourText = getResources().getString(R.string.OthersTodayClosed);
                                } else {
                                    hourText = getResources().getString(R.string.OthersTodayOpen) + " " + openHour;
                                }

                                // The server status drives the switch below. setChecked does not
                                // fire the click listener, so no status post is sent back.
                                status = Integer.parseInt(response.getString("status"));

                                nameView.setText(merchantName);
                                addressView.setText(merchantAddress);
                                openHourView.setText(hourText);

                                // The existing image is kept when the photo download returned
                                // null.
                                if (merchantPhoto != null) {
                                    merchantPhotoView.setImageBitmap(merchantPhoto);
                                }

                                statusSwitch.setChecked(status == 1);
                                break;
                            case 9:
                                Toast.makeText(Home.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                                dbHelper.openDatabase();
                                dbHelper.resetData();
                                dbHelper.close();
                                Intent intent = new Intent(Home.this, SignIn.class);
                                startActivity(intent);
                                // finishAffinity also closes the activities below this one in the
                                // task, so back from SignIn cannot return here.
                                finishAffinity();
                                break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class OrderHistoryTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            // The overlay is shown on the UI thread before the request and hidden in
            // onPostExecute.
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                MultipartEntity rp = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                rp.addPart("id_merchant", new StringBody(merchantId));
                rp.addPart("token", new StringBody(token));
                String output = apiLoader.postForm("?cmd=ndlksitt647ud", rp);

                JSONObject serverResult = new JSONObject(output);
                if (serverResult.has("data_history")) {
                    JSONArray history = serverResult.getJSONArray("data_history");
                    if (history.length() != 0) {

                        // For example, statuses 1, 7, 2, 9 give 2 completed and 2 in progress, so
                        // each array gets length 2.
                        int onProgressOrdersCount = 0;
                        int completeOrdersCount = 0;

                        // Orders with a status above 6 are listed as completed
                        for (int i = 0; i < history.length(); ++i) {
                            int status = Integer.parseInt(history.getJSONObject(i).getString("status"));
                            if (status > 6) {
                                completeOrdersCount = completeOrdersCount + 1;
                            } else {
                                onProgressOrdersCount = onProgressOrdersCount + 1;
                            }
                        }

                        if (completeOrdersCount != 0) {
                            completedOrders = new Order[completeOrdersCount];
                        } else {
                            completedOrders = null;
                        }

                        if (onProgressOrdersCount != 0) {
                            onProgressOrders = new Order[onProgressOrdersCount];
                        } else {
                            onProgressOrders = null;
                        }

                        int onProgressOrderIndex = 0, completedOrdersIndex = 0;

                        for (int i = 0; i < history.length(); ++i) {
                            String orderId = history.getJSONObject(i).getString("id_transaction");
                            String date = history.getJSONObject(i).getString("tanggal");
                            String orderType = history.getJSONObject(i).getString("tipe");
                            String orderStatus = history.getJSONObject(i).getString("status");
                            String driverId = history.getJSONObject(i).getString("id_driver");
                            String driverName = history.getJSONObject(i).getString("nama_driver");
                            String userName = history.getJSONObject(i).getString("nama_user");
                            String orderPrice = history.getJSONObject(i).getString("harga");

                            Bitmap driverPhoto = null;
                            // A driver photo is requested only when the order has a driver id.
                            // Otherwise the photo stays null and the adapter shows a type icon
                            // instead.
                            if (!driverId.equals("")) {
                                String driverPhotoRequest = "?cmd=opafsgtre5ydj&id_merchant=" + merchantId + "&token=" + token + "&id_driver=" + driverId;
                                // Runs once per order with a driver, one after another on the
                                // background thread, so long histories mean many image requests.
                                driverPhoto = apiLoader.loadImage(0, driverId, driverPhotoRequest);
                            }

                            // This must use the same greater-than-6 test as the counting loop, or
                            // the index would run past the array sized there.
                            if (Integer.parseInt(orderStatus) > 6) {
                                completedOrders[completedOrdersIndex] = new Order(orderId, date, orderType, orderStatus, driverName, userName, orderPrice, driverPhoto);
                                completedOrdersIndex = completedOrdersIndex + 1;
                            } else {
                                onProgressOrders[onProgressOrderIndex] = new Order(orderId, date, orderType, orderStatus, driverName, userName, orderPrice, driverPhoto);
                                onProgressOrderIndex = onProgressOrderIndex + 1;
                            }
                        }
                    } else {
                        completedOrders = null;
                        onProgressOrders = null;
                    }
                }
            } catch (Exception e) {
            }
            // The return value is unused; results reach onPostExecute only through the two array
            // fields.
            return "";
        }

        @Override
        public void onPostExecute(Object result) {
            try {
                loadingDialog.setVisibility(View.GONE);

                // A null array clears the list by removing its adapter.
                if (onProgressOrders == null) {
                    listOnProgress.setAdapter(null);
                } else {
                    OrderAdapter historyAdapter = new OrderAdapter(Home.this, R.layout.inc_row_history, onProgressOrders);
                    listOnProgress.setAdapter(null);
                    listOnProgress.setAdapter(historyAdapter);
                    // The listener reads onProgressOrders at click time by row position and passes
                    // that order's id to DetailOrder as "id_transaksi".
                    listOnProgress.setOnItemClickListener((parent, view, position, id) -> {
                        try {
                            String orderIdToOpen = onProgressOrders[position].orderId;

                            Intent intent = new Intent(Home.this, DetailOrder.class);
                            intent.putExtra("id_transaksi", orderIdToOpen);
                            startActivity(intent);
                        } catch (Exception e3) {
                        }
                    });
                }

                if (completedOrders == null) {
                    listCompleted.setAdapter(null);
                } else {
                    OrderAdapter historyAdapter = new OrderAdapter(Home.this, R.layout.inc_row_history, completedOrders);
                    listCompleted.setAdapter(null);
                    listCompleted.setAdapter(historyAdapter);
                    // Same pattern as the in-progress list, reading completedOrders at click time.
                    listCompleted.setOnItemClickListener((parent, view, position, id) -> {
                        try {
                            String orderIdToOpen = completedOrders[position].orderId;

                            Intent intent = new Intent(Home.this, DetailOrder.class);
                            intent.putExtra("id_transaksi", orderIdToOpen);
                            startActivity(intent);
                        } catch (Exception e3) {
                        }
                    });
                }
            } catch (Exception e8) {
            }
        }
    }

    /**
     * Sends the status chosen on the switch. If the server rejects it or the reply can't be
     * parsed, the switch is put back.
     */
    @SuppressLint("StaticFieldLeak")
    public class StatusUpdateTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            String replyMessage = "";

            try {
                MultipartEntity rp = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                rp.addPart("id_merchant", new StringBody(merchantId));
                rp.addPart("token", new StringBody(token));
                // Sent as "1" or "0", taken from the status field set by the switch's click
                // handler.
                rp.addPart("status", new StringBody(String.valueOf(status)));
                replyMessage = apiLoader.postForm("?cmd=qpalfdetuw73j", rp);
            } catch (Exception e) {
            }

            return replyMessage;
        }

        @Override
        public void onPostExecute(final Object result) {
            String postResult = (String) result;
            try {
                loadingDialog.setVisibility(View.GONE);

                // An empty or malformed reply throws here, and the catch block puts the switch
                // back and shows the connection error. For example, a user who switched on (status
                // 1) and got res_code 0 sees the switch set back to unchecked.
                JSONObject response = new JSONObject(postResult);

                if (response.has("res_code")) {
                    switch (Integer.parseInt(response.getString("res_code"))) {
                        case 0:
                            statusSwitch.setChecked(status == 0);
                        // A res_code of 0 puts the switch back as it was and then falls through to
                        // case 1, so the server message is shown for both 0 and 1.
                        case 1:
                            Toast.makeText(Home.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 9:
                            Toast.makeText(Home.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                            dbHelper.openDatabase();
                            dbHelper.resetData();
                            dbHelper.close();
                            Intent intent = new Intent(Home.this, SignIn.class);
                            startActivity(intent);
                            finishAffinity();
                            break;
                    }
                }
            } catch (Exception e) {
                // status == 0 means the user tried to switch off, so the switch is checked again,
                // and the reverse for status 1.
                statusSwitch.setChecked(status == 0);
                Toast.makeText(Home.this, getResources().getString(R.string.ErrConnectionUnavailable), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Started only from onCreate, and only when the launching intent carries "first_start" equal
     * to 1.
     */
    @SuppressLint("StaticFieldLeak")
    public class UpdateCheckTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            String result = "";

            try {
                MultipartEntity rp = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                rp.addPart("id_merchant", new StringBody(merchantId));
                rp.addPart("token", new StringBody(token));
                result = apiLoader.postForm("?cmd=zlaksmnvbgft6", rp);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        public void onPostExecute(final Object result) {
            String postResult = (String) result;
            try {
                JSONObject response = new JSONObject(postResult);

                // Only res_code 1 is handled, and res_message must parse as an integer: "51" shows
                // the update dialog, "50" does not, and a non-numeric message is caught and
                // ignored.
                if (response.has("res_code") && Integer.parseInt(response.getString("res_code")) == 1) {
                    if(Integer.parseInt(response.getString("res_message")) > 50) {
                        showUpdateDialog(Home.this);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    //==============================================================================================================================================================================
    //DATA CLASSES
    //==============================================================================================================================================================================

    public class Order {
        /**
         * Holds the raw strings from the server. type, orderStatus and price are parsed as
         * integers only when a row is drawn.
         */
        public String orderId, date, type, orderStatus, driverName, userName, price;
        public Bitmap driverPhoto;

        public Order(String orderId, String date, String type, String orderStatus, String driverName, String userName, String price, Bitmap driverPhoto) {
            this.orderId = orderId;
            this.date = date;
            this.type = type;
            this.orderStatus = orderStatus;
            this.driverName = driverName;
            this.userName = userName;
            this.price = price;
            this.driverPhoto = driverPhoto;
        }
    }

    /**
     * Keeps its own reference to the order array so getView can index it by row.
     */
    public class OrderAdapter extends ArrayAdapter<Order> {
        public Context context;
        public int layoutResId;
        public Order[] values;

        public OrderAdapter(Context context, int layoutResourceId, Order[] orders) {
            super(context, layoutResourceId, orders);

            layoutResId = layoutResourceId;
            this.context = context;
            values = orders;
        }

        public class ViewHolder {
            public ImageView photoView;
            public TextView statusView, dateView, driverView, userView, priceView;
        }

        @Override
        public View getView(int row, View view, ViewGroup parent) {
            ViewHolder holder;

            // A new row view is inflated only when none is recycled. Its child views are looked up
            // once and kept in a ViewHolder stored as the view's tag.
            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.photoView = view.findViewById(R.id.IVGambar);
                holder.statusView = view.findViewById(R.id.TVStatus);
                holder.dateView = view.findViewById(R.id.TVTanggal);
                holder.driverView = view.findViewById(R.id.TVDriver);
                holder.userView = view.findViewById(R.id.TVUser);
                holder.priceView = view.findViewById(R.id.TVHarga);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Order order = values[row];
            Bitmap driverPhoto = order.driverPhoto;

            // The driver photo is circle-cropped on every bind rather than once when loaded.
            if (driverPhoto != null)
                holder.photoView.setImageBitmap(apiLoader.circleCrop(driverPhoto));
            else {
                // With no photo, types 4 and 5 get their own icons; any other type sets no image
                // here.
                switch (Integer.parseInt(order.type)) {
                    case 4:
                        holder.photoView.setImageResource(R.mipmap.tipe_d);
                        break;
                    case 5:
                        holder.photoView.setImageResource(R.mipmap.tipe_e);
                        break;
                }
            }

            String statusText = "";
            // Only statuses 1, 2, 7, 8 and 9 have text; any other status shows an empty label.
            switch (Integer.parseInt(order.orderStatus)) {
                case 1:
                    statusText = Home.this.getResources().getString(R.string.StatusLayanan1);
                    break;
                case 2:
                    statusText = Home.this.getResources().getString(R.string.StatusLayanan2);
                    break;
                case 7:
                    statusText = Home.this.getResources().getString(R.string.StatusLayanan7);
                    break;
                case 8:
                    statusText = Home.this.getResources().getString(R.string.StatusLayanan8);
                    break;
                case 9:
                    statusText = Home.this.getResources().getString(R.string.StatusLayanan9);
                    break;
            }

            holder.statusView.setText(statusText);
            holder.dateView.setText(order.date);
            holder.driverView.setText(order.driverName);
            holder.userView.setText(order.userName);

            // The price must be an integer string. US grouping then swapping commas for dots turns
            // "12500" into "12,500" and then "Rp.12.500".
            String finalPrice = "Rp." + String.format(Locale.US, "%,d", Integer.parseInt(order.price)).replace(',', '.');
            holder.priceView.setText(finalPrice);

            return view;
        }
    }
}
