/*
 * An Android screen where a merchant builds a menu list: it fetches menu categories and existing
 * menus from a server, lets the user add items with an optional photo, delete items, and finally
 * confirm the list. Two layouts share the screen, and the mode field records which one shows: the
 * list (0) or the add form (1). Each server call runs in its own AsyncTask, which posts a
 * multipart form through the shared ImageLoader and, back on the UI thread, parses a JSON reply.
 * Write tasks branch on res_code: 0 shows the server message, 1 is success, and 9 sends the user
 * back to SignIn. Menu results fill the menuItems array, which the adapter, the photo loader and
 * the delete handler all read.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.Utils;
import app.ui.CrashHandler;
import app.ui.ImageLoader;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpMenu extends AppCompatActivity
{
    /**
     * Shared HTTP and image helper; every task sends its postForm or loadImage calls through this
     * one instance.
     */
    public ImageLoader     api = new ImageLoader(this);
    /**
     * 0 while the list layout is showing, 1 while the add form is showing; backToList reads it to
     * decide between closing the form and refusing to leave.
     */
    public int             mode = 0;
    /**
     * menuName, menuDescription and menuPrice are snapshots of the form taken on the UI thread and
     * read later by AddMenuTask in the background; deleteMenuId passes the chosen id to
     * DeleteMenuTask the same way.
     */
    public String          token, merchantId, categoryId, menuId, menuName, menuDescription, menuPrice, type, deleteMenuId;
    public ImageButton     backButton, photoButton, rotateButton;
    public Button          doneButton;
    public RelativeLayout  loadingLayout, addMenuLayout, listLayout;
    public EditText        nameField, categoryField, descriptionField, priceField;
    public ListView        menuList;
    /**
     * Current menu rows, replaced wholesale by each MenuLoadTask; the adapter, PhotoLoadTask and
     * the delete handler all index into it.
     */
    public MenuItem[]      menuItems;
    public MenuAdapter     adapter;
    /**
     * Parallel arrays from CategoryLoadTask: index i of categoryNames is the label shown in the
     * picker and index i of categoryIds is the value sent to the server.
     */
    public String[]        categoryIds, categoryNames;
    /**
     * Photo for the item being added, already cropped to 150x150 by setPhoto; null means no photo,
     * and AddMenuTask then sends the "ada" flag as "0".
     */
    public Bitmap          photo;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installed as the default handler, so an uncaught exception on any thread, including
        // AsyncTask workers, reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.sign_up_menu_layout);

        // Relaxes StrictMode's thread policy for the main thread, so disk or network access on it
        // is neither flagged nor blocked.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // GET EXTRAS
        Intent intent = getIntent();
        merchantId = intent.getStringExtra("id_merchant");
        token = intent.getStringExtra("token");
        type = intent.getStringExtra("tipe");

        // Arrays are cleared before the fetch so the picker never shows categories from an earlier
        // load once a new load has filled them.
        categoryIds = null;
        categoryNames = null;
        new CategoryLoadTask().execute();

        // INITIALIZE COMPONENTS
        RelativeLayout incHeader = findViewById(R.id.inc_header);

        TextView titleText = incHeader.findViewById(R.id.TVJudul);
        titleText.setText(getResources().getString(R.string.SignUpMenuTVJudul));

        backButton = incHeader.findViewById(R.id.BTBack);
        backButton.setVisibility(View.INVISIBLE);
        // The back arrow and the system back key both go through backToList.
        backButton.setOnClickListener(view -> backToList());

        ImageButton refreshButton = incHeader.findViewById(R.id.BTRefresh);
        // Refresh reloads both categories and menus; each needs a new task object because an
        // AsyncTask instance can run only once.
        refreshButton.setOnClickListener(v ->
        {
            categoryIds = null;
            categoryNames = null;
            new CategoryLoadTask().execute();

            loadMenus();
        });
        loadingLayout = findViewById(R.id.DialogLoading);
        // Tapping the loading overlay hides it by hand, so the user is not stuck behind it if a
        // task never reaches onPostExecute.
        loadingLayout.setOnClickListener(v -> loadingLayout.setVisibility(View.GONE));
        listLayout = findViewById(R.id.RLListMenu);

        doneButton = findViewById(R.id.BTSelesai);
        doneButton.setOnClickListener(v ->
        {
            // Confirming starts FinishMenuTask; on success its message dialog leads to SignIn.
            AlertDialog.Builder alert = new AlertDialog.Builder(SignUpMenu.this, android.R.style.Theme_Holo_Light_Dialog);
            alert.setMessage(getResources().getString(R.string.SignUpMenuDialogDoneAddMenu));
            alert.setPositiveButton(getResources().getString(R.string.DialogPositiveBT), (dialog, whichBtn) -> new FinishMenuTask().execute());
            alert.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), (dialog, whichBtn) ->
            {
                dialog.cancel();
            });
            AlertDialog dialog = alert.create();
            Utils.showDialogWithBackground(0, dialog.getWindow(), dialog);
        });
        Button addButton = findViewById(R.id.BTTambahMenu);
        // Resets every form field and categoryId before switching to mode 1, so a new item never
        // inherits values from an earlier entry. The lambda reads photoButton and rotateButton
        // when clicked, not here, so assigning them further down is fine.
        addButton.setOnClickListener(v ->
        {
            photo = null;
            photoButton.setImageResource(R.mipmap.add_image);
            rotateButton.setVisibility(View.GONE);
            nameField.setText("");
            categoryField.setText("");
            categoryId = null;
            descriptionField.setText("");
            priceField.setText("");
            listLayout.setVisibility(View.GONE);
            addMenuLayout.setVisibility(View.VISIBLE);
            mode = 1;
            hideKeyboard();
            backButton.setVisibility(View.VISIBLE);
        });
        menuList = findViewById(R.id.LIMenu);
        menuList.setClickable(true);

        addMenuLayout = findViewById(R.id.RLAddMenu);
        photoButton = findViewById(R.id.IBFotoMenu);
        photoButton.setOnClickListener(v ->
        {
            try
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // Request code 3 is the one onActivityResult handles; the picked image reaches
                // setPhoto from there.
                startActivityForResult(photoPickerIntent, 3);
            }
            catch (Exception ignored)
            {
            }
        });
        rotateButton = findViewById(R.id.IBRotate);
        rotateButton.setOnClickListener(v ->
        {
            try
            {
                if (photo != null)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Each tap adds a quarter turn and replaces photo with the rotated copy;
                    // AddMenuTask sends the photo as it is after any rotations. A square 150x150
                    // image keeps its size.
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                    photoButton.setImageBitmap(photo);
                }
            }
            catch (Exception ignored)
            {
            }
        });

        nameField = findViewById(R.id.ETName);
        categoryField = findViewById(R.id.ETTipeMenu);
        categoryField.setOnClickListener(view -> showCategoryPicker());
        // Opening on focus as well as on click means moving focus into the field shows the picker
        // without a second tap.
        categoryField.setOnFocusChangeListener((view, hasFocus) ->
        {
            if(hasFocus) showCategoryPicker();
        });

        descriptionField = findViewById(R.id.ETDeskripsi);
        priceField = findViewById(R.id.ETHarga);

        Button addMenuButton = findViewById(R.id.BTAddMenu);
        addMenuButton.setOnClickListener(v ->
        {
            // The patterns given to Utils.replaceText match anything other than ASCII letters,
            // digits and spaces for the name, and any non-digit for the price, with an empty
            // replacement.
            menuName = Utils.replaceText(nameField, "[^A-Za-z0-9 ]", "");
            menuDescription = descriptionField.getText().toString().trim();
            menuPrice = Utils.replaceText(priceField, "[^0-9]", "");

            // The empty-price check must come before parseInt, because parseInt("") throws. The
            // conditions short-circuit, so parsing is only reached when menuPrice holds at least
            // one digit and at most nine, which an int holds. Prices under 100 are rejected with the
            // same message as an empty field.
            if (menuName.equals("") ||
                    menuDescription.equals("") ||
                    menuPrice.equals("") ||
                    categoryId == null ||
                    categoryId.equals("") ||
                    menuPrice.length() > 9 ||
                    Integer.parseInt(menuPrice) < 100)
            {
                Toast.makeText(SignUpMenu.this, getResources().getString(R.string.ErrFormEmpty), Toast.LENGTH_LONG).show();
            }
            else
            {
                new AddMenuTask().execute();
            }

            // Runs whether validation passed or not, so the keyboard closes either way.
            hideKeyboard();
        });

        loadMenus();
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes this screen: in list mode backToList only shows a toast.
        backToList();
    }

    /*** SHOW MESSSAGE WITH OK BUTTON*/
    public static void showMessage(final SignUpMenu parent, String message)
    {
        // Built non-cancelable, so the only way out is OK, which opens SignIn and finishes every
        // activity in this task stack.
        AlertDialog.Builder alert = new AlertDialog.Builder(parent, android.R.style.Theme_Holo_Light_Dialog);
        alert.setMessage(message).setPositiveButton("OK", (dialog, id) ->
        {
            Intent intent = new Intent(parent, SignIn.class);
            parent.startActivity(intent);
            parent.finishAffinity();

            dialog.cancel();
        });
        alert.setCancelable(false);
        AlertDialog dialog = alert.create();
        Utils.showDialogWithBackground(0, dialog.getWindow(), dialog);
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, which lets the delete dialog pass it
     * as a method reference.
     */
    public static void cancelDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    /**
     * Stores the id in a field rather than passing it to execute; DeleteMenuTask reads
     * deleteMenuId in the background, so a second delete started before the first is sent would
     * overwrite it.
     */
    public void deleteMenu(String id, DialogInterface dialog, int which)
    {
        deleteMenuId = id;
        new DeleteMenuTask().execute();
    }

    public final void showCategoryPicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpMenu.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        builder.setTitle(getResources().getString(R.string.SignUpMenuDialogPilihKategori));
        // The tapped index selects from both parallel arrays, so categoryId and the text shown in
        // the field stay in step.
        builder.setItems(categoryNames, (dialog, which) ->
        {
            dialog.dismiss();

            categoryId = categoryIds[which];
            categoryField.setText(categoryNames[which]);
        });
        AlertDialog alert = builder.create();
        Utils.showDialogWithBackground(0, alert.getWindow(), alert);
    }
    public final void backToList()
    {
        // In mode 1 the form is discarded, including any picked photo; the text fields keep their
        // values until the add button clears them.
        if (mode == 1)
        {
            photo = null;
            photoButton.setImageResource(R.mipmap.add_image);
            rotateButton.setVisibility(View.GONE);

            listLayout.setVisibility(View.VISIBLE);
            addMenuLayout.setVisibility(View.GONE);
            mode = 0;
            hideKeyboard();
            backButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // In list mode a toast is shown instead of leaving, so the only exit from this screen
            // is the finish flow or a forced return to SignIn.
            Toast.makeText(SignUpMenu.this, getResources().getString(R.string.SignUpMenuDialogAntiBack), Toast.LENGTH_LONG).show();
        }
    }
    public final void hideKeyboard()
    {
        try
        {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // swallowed, so the call then does nothing.
            View focused = getCurrentFocus();
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        catch (Exception ignored)
        {
        }
    }

    /*** THREADS*/
    @SuppressLint("StaticFieldLeak")
    public class CategoryLoadTask extends AsyncTask<String, Integer, String>
    {
        public CategoryLoadTask()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            // An empty result is returned if the request throws; onPostExecute then fails to parse
            // it and leaves both arrays null.
            String result = "";

            try
            {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Categories are requested for the merchant type received in the "tipe" extra.
                requestParams.addPart("tipe", new StringBody(type));

                result = api.postForm("?cmd=flapsortyf6jd", requestParams);
            }
            catch (Exception ignored)
            {
            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // Cleared first so that a failed parse or a missing "data_category" leaves no
                // arrays from an earlier load; an empty array also leaves them null.
                categoryIds = null;
                categoryNames = null;

                JSONObject temp = new JSONObject(result);
                if (temp.has("data_category"))
                {
                    JSONArray main = temp.getJSONArray("data_category");
                    if (main.length() != 0)
                    {
                        categoryIds = new String[main.length()];
                        categoryNames = new String[main.length()];

                        for (int i = 0; i < main.length(); i++)
                        {
                            temp = main.getJSONObject(i);
                            String id = temp.getString("id_category_menu");
                            String name = temp.getString("name");

                            // Both arrays are filled in one loop at the same index, which keeps
                            // them parallel for showCategoryPicker.
                            categoryIds[i] = id.trim();
                            categoryNames[i] = name.trim();
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onPreExecute()
        {

        }
    }

    @SuppressLint("StaticFieldLeak")
    public class MenuLoadTask extends AsyncTask<String, Integer, String>
    {
        public MenuLoadTask()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            String result = "";

            try
            {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("id_merchant", new StringBody(merchantId));
                requestParams.addPart("token", new StringBody(token));

                result = api.postForm("?cmd=klsfgdt45whsd", requestParams);
            }
            catch (Exception ignored)
            {
            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // Hidden before parsing, so the overlay goes away even when the reply cannot be
                // parsed.
                loadingLayout.setVisibility(View.GONE);

                JSONObject temp = new JSONObject(result);
                if (temp.has("data_menu"))
                {
                    JSONArray main = temp.getJSONArray("data_menu");
                    if (main.length() != 0)
                    {
                        menuItems = new MenuItem[main.length()];

                        for (int i = 0; i < main.length(); i++)
                        {
                            temp = main.getJSONObject(i);
                            String id = temp.getString("id_menu");
                            // Colons and apostrophes are stripped from names before display, e.g.
                            // "Kid's Meal: Big" becomes "Kids Meal Big".
                            String name = temp.getString("name").replaceAll(":", "").replaceAll("'", "");
                            String category = temp.getString("category");
                            String desc = temp.getString("description");
                            // The price arrives as a string; a non-numeric value throws here and
                            // the catch below ends the update, leaving the adapter as it was.
                            int price = Integer.parseInt(temp.getString("price"));

                            // position records the index in menuItems; the delete handler reads it
                            // back to find the item's id and name.
                            menuItems[i] = new MenuItem(i, id, name, desc, price, category, null);
                        }

                        // Started after menuItems is filled because PhotoLoadTask walks this array
                        // and fills each item's photo field.
                        new PhotoLoadTask().execute();

                        // Done is shown only while at least one menu exists; an empty "data_menu"
                        // list hides it again.
                        doneButton.setVisibility(View.VISIBLE);
                        adapter = new MenuAdapter(SignUpMenu.this, R.layout.inc_row_menu_daftar, menuItems);
                        menuList.setAdapter(adapter);
                    }
                    else
                    {
                        menuItems = null;
                        menuList.setAdapter(null);
                        doneButton.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class PhotoLoadTask extends AsyncTask<String, Integer, String>
    {
        public PhotoLoadTask()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            try
            {
                for (MenuItem item : menuItems)
                {
                    // Each image is fetched one at a time with the merchant id, token and menu id
                    // in the query string.
                    Bitmap bitmap = api.loadImage(3, item.menuId, "?cmd=ilaghsbncv56h&id_merchant=" + merchantId + "&token=" + token + "&id_menu=" + item.menuId);
                    // Writes straight into the MenuItem the adapter holds, so the next getView
                    // shows the photo.
                    item.photo = bitmap;

                    // notifyDataSetChanged must run on the UI thread; refreshing after each image
                    // lets rows fill in one by one instead of waiting for all.
                    runOnUiThread(() -> refreshMenuList());
                }
            }
            catch (Exception ignored)
            {
            }

            return "";
        }

        @Override
        public void onPostExecute(String result)
        {

        }

        @Override
        public void onPreExecute()
        {

        }
    }

    public void refreshMenuList()
    {
        try
        {
            // Before the first successful menu load adapter is null; the exception is swallowed,
            // so the call does nothing.
            adapter.notifyDataSetChanged();
        }
        catch (Exception ignored)
        {
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DeleteMenuTask extends AsyncTask<String, Integer, String>
    {
        public DeleteMenuTask()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            String result = "";

            try
            {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("id_merchant", new StringBody(merchantId));
                requestParams.addPart("token", new StringBody(token));
                requestParams.addPart("id_menu", new StringBody(deleteMenuId));

                result = api.postForm("?cmd=haposye67djuw", requestParams);
            }
            catch (Exception ignored)
            {
            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                loadingLayout.setVisibility(View.GONE);

                JSONObject temp = new JSONObject(result);
                // A reply without res_code, or an empty result from a failed request, changes
                // nothing beyond hiding the overlay; codes other than 0, 1 and 9 are ignored too.
                if (temp.has("res_code"))
                {
                    int resCode = Integer.parseInt(temp.getString("res_code"));

                    switch (resCode)
                    {
                        case 0:
                            Toast.makeText(SignUpMenu.this, temp.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // Success returns to list mode and reloads menus, so the deleted row
                            // disappears only after the server list arrives.
                            listLayout.setVisibility(View.VISIBLE);
                            addMenuLayout.setVisibility(View.GONE);
                            mode = 0;

                            loadMenus();
                            hideKeyboard();
                            backButton.setVisibility(View.INVISIBLE);
                            break;
                        case 9:
                            Toast.makeText(SignUpMenu.this, temp.getString("res_message"), Toast.LENGTH_LONG).show();
                            // Code 9 shows the server message, then opens SignIn and finishes
                            // every activity in the stack, so back cannot return here.
                            Intent intent = new Intent(SignUpMenu.this, SignIn.class); // Redirect to SignIn
                            startActivity(intent);
                            finishAffinity();
                            break;
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AddMenuTask extends AsyncTask<String, Integer, String>
    {
        public AddMenuTask()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            String result = "";

            try
            {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("id_merchant", new StringBody(merchantId));
                requestParams.addPart("token", new StringBody(token));
                requestParams.addPart("name", new StringBody(menuName));
                // The selected category id is sent under "tipe", the same part name
                // CategoryLoadTask uses for the merchant type.
                requestParams.addPart("tipe", new StringBody(categoryId));
                requestParams.addPart("short_desc", new StringBody(menuDescription));
                requestParams.addPart("price", new StringBody(menuPrice));

                if (photo != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Compressed as JPEG at quality 90 and attached as "foto_menu"; the "ada" part
                    // tells the server whether a photo part is present ("1") or not ("0").
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] data = baos.toByteArray();

                    requestParams.addPart("foto_menu", new ByteArrayBody(data, "Foto Menu.JPG"));
                    requestParams.addPart("ada", new StringBody("1"));
                }
                else
                {
                    requestParams.addPart("ada", new StringBody("0"));
                }

                result = api.postForm("?cmd=galskmvbn6thd", requestParams);
            }
            catch (Exception ignored)
            {
            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                loadingLayout.setVisibility(View.GONE);

                JSONObject temp = new JSONObject(result);
                if (temp.has("res_code"))
                {
                    int resCode = Integer.parseInt(temp.getString("res_code"));

                    switch (resCode)
                    {
                        case 0:
                            Toast.makeText(SignUpMenu.this, temp.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        // On success the text fields are cleared and the list reloaded so the new
                        // item appears; the photo keeps its value until the add button or
                        // backToList resets it.
                        case 1:
                            listLayout.setVisibility(View.VISIBLE);
                            addMenuLayout.setVisibility(View.GONE);
                            mode = 0;
                            nameField.setText("");
                            categoryField.setText("");
                            descriptionField.setText("");
                            priceField.setText("");

                            loadMenus();
                            hideKeyboard();
                            backButton.setVisibility(View.INVISIBLE);
                            break;
                        case 9:
                            Toast.makeText(SignUpMenu.this, temp.getString("res_message"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(SignUpMenu.this, SignIn.class); // Redirect to SignIn
                            startActivity(intent);
                            finishAffinity();
                            break;
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class FinishMenuTask extends AsyncTask<String, Integer, String>
    {
        public FinishMenuTask()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            String result = "";

            try
            {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("id_merchant", new StringBody(merchantId));
                requestParams.addPart("token", new StringBody(token));

                result = api.postForm("?cmd=jlskdmcgh524t", requestParams);
            }
            catch (Exception ignored)
            {
            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                loadingLayout.setVisibility(View.GONE);

                JSONObject temp = new JSONObject(result);
                if (temp.has("res_code"))
                {
                    int resCode = Integer.parseInt(temp.getString("res_code"));

                    switch (resCode)
                    {
                        case 0:
                            Toast.makeText(SignUpMenu.this, temp.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // Success opens the non-cancelable dialog from showMessage, whose OK
                            // goes to SignIn and clears the stack.
                            showMessage(SignUpMenu.this, temp.getString("res_message"));
                            break;
                        case 9:
                            Toast.makeText(SignUpMenu.this, temp.getString("res_message"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(SignUpMenu.this, SignIn.class); // Redirect to SignIn
                            startActivity(intent);
                            finishAffinity();
                            break;
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /*** CLASSES*/
    public final void loadMenus()
    {
        // A new task on every call, because an AsyncTask instance cannot be executed twice.
        new MenuLoadTask().execute();
    }

    public class MenuItem
    {
        /**
         * Index of this item in menuItems at creation; the delete handler uses it to look the item
         * up again.
         */
        public int position;
        public String menuId, name, description, category;
        public int price;
        public Bitmap photo;

        public MenuItem(int position, String menuId, String name, String description, int price, String category, Bitmap photo)
        {
            this.position = position;
            this.menuId = menuId;
            this.name = name;
            this.description = description;
            this.price = price;
            this.category = category;
            this.photo = photo;
        }
    }

    public class MenuAdapter extends ArrayAdapter<MenuItem>
    {
        public int layoutId;
        public Context context;
        /**
         * Same array MenuLoadTask assigned to menuItems, so photos written by PhotoLoadTask show
         * up here.
         */
        public MenuItem[] items;

        public MenuAdapter(Context context, int layoutId, MenuItem[] items)
        {
            super(context, layoutId, items);
            this.layoutId = layoutId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Holder pattern: views are looked up once per inflated row and reused when ListView
            // hands back a recycled convertView.
            ViewHolder holder;

            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);

                holder = new ViewHolder();
                holder.photoView = row.findViewById(R.id.IVFotoMenu);
                holder.frameView = row.findViewById(R.id.IVFrame);
                holder.nameView = row.findViewById(R.id.TVNama);
                holder.priceView = row.findViewById(R.id.TVHarga);
                holder.descriptionView = row.findViewById(R.id.TVDeskripsi);
                holder.categoryView = row.findViewById(R.id.TVKategori);
                holder.deleteButton = row.findViewById(R.id.BTDelete);
                // The listener is attached once per inflated row, but rows are recycled, so it
                // finds its position at click time from the view tree instead of capturing one
                // now. It expects the button's parent to be the row and the row's parent to be the
                // ListView.
                holder.deleteButton.setOnClickListener(view ->
                {
                    View parentRow = (View) view.getParent();
                    ListView listView = (ListView) parentRow.getParent();
                    final int rowPosition = listView.getPositionForView(parentRow);
                    // rowPosition maps to an item whose stored position is that same index,
                    // because MenuLoadTask sets position to the loop index.
                    int pos = menuItems[rowPosition].position;
                    String id = menuItems[pos].menuId;
                    String name = menuItems[pos].name;

                    AlertDialog.Builder alert = new AlertDialog.Builder(SignUpMenu.this, android.R.style.Theme_Holo_Light_Dialog);
                    alert.setMessage(getResources().getString(R.string.SignUpMenuDialogHapusMenu, name));
                    // Confirming passes the id captured at click time to deleteMenu; cancelling
                    // closes the dialog through cancelDialog.
                    alert.setPositiveButton(getResources().getString(R.string.DialogPositiveBT), (dialog, whichBtn) -> deleteMenu(id, dialog, whichBtn));
                    alert.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), SignUpMenu::cancelDialog);
                    AlertDialog dialog = alert.create();
                    Utils.showDialogWithBackground(0, dialog.getWindow(), dialog);
                });
                holder.deleteButton.setTag(holder);

                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) row.getTag();
            }

            MenuItem item = items[position];

            holder.nameView.setText(item.name);

            // Locale.US groups thousands with commas, which are then swapped for dots: 12500
            // becomes "12,500", then "12.500", shown as "Rp. 12.500".
            String price = String.format(Locale.US, "%,d", item.price).replace(',', '.');
            String rp = "Rp. " + price;
            holder.priceView.setText(rp);
            holder.descriptionView.setText(item.description);
            holder.categoryView.setText(String.valueOf(item.category));

            Bitmap photo = item.photo;
            // The frame overlay is shown only over a real photo; without one a placeholder is
            // chosen by whether the merchant type extra equals "4".
            if (photo != null)
            {
                holder.photoView.setImageBitmap(photo);
                holder.frameView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.frameView.setVisibility(View.GONE);

                if (type.equals("4"))
                {
                    holder.photoView.setImageResource(R.mipmap.tipe_d);
                }
                else
                {
                    holder.photoView.setImageResource(R.mipmap.tipe_e);
                }
            }

            return row;
        }

        public class ViewHolder
        {
            public ImageView photoView, frameView;
            public TextView nameView, priceView, descriptionView, categoryView;
            public ImageButton deleteButton;
        }
    }

    // Scales and center-crops the picked image into a 150x150 bitmap.
    public final void setPhoto(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float newWidth = 150;
        float newHeight = 150;

        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // Taking the larger scale makes the image cover the whole 150x150 square. For 300x200:
        // scaleWidth 0.5, scaleHeight 0.75, scale 0.75, giving 225x150.
        float scale = Math.max(scaleWidth, scaleHeight);

        float scaledWidth = (scale * width);
        float scaledHeight = (scale * height);
        // The negative offset centres the overflow: for 225x150, left = (150 - 225) / 2 = -37.5
        // and top = 0, so 37.5 pixels are cut from each side.
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        // The new bitmap takes the source's pixel config; drawing into an explicit target
        // rectangle does the scaling and cropping in one step.
        Bitmap dest = Bitmap.createBitmap((int) newWidth, (int) newHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(bitmap, null, targetRect, null);

        photo = dest;
        photoButton.setImageBitmap(photo);

        if(photo != null)
        {
            rotateButton.setVisibility(View.VISIBLE);
        }
    }

    /*** EVENT LISTENERs*/
    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled pick, or one that returns no intent, leaves the current photo unchanged.
        if (resultCode == RESULT_OK && imageReturnedIntent != null)
        {
            switch (requestCode)
            {
                case 3:
                    try
                    {
                        final Uri imageUri = imageReturnedIntent.getData();
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        // decodeStream returns null for data it cannot decode; setPhoto then
                        // throws on getWidth, and the catch leaves the previous photo in place.
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        setPhoto(selectedImage);
                    }
                    catch (Exception ignored)
                    {
                    }
                    break;
            }
        }
    }
}
