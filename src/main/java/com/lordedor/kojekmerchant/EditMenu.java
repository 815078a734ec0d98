/*
 * Lets a merchant list, add, edit, delete and change the status of menu entries, talking to a
 * server through ImageLoader and keeping the login data in a local DatabaseHelper. onCreate reads
 * merchantId, menuType and token once, wires the views and starts two requests: one fills
 * categoryIds and categoryNames, the other fills menuItems and then starts LoadPhotosTask to fetch
 * each entry's photo and redraw the list. The screen swaps between a list layout and a form
 * layout, tracked by editMode. The form's values live in activity fields (menuId, menuCategory,
 * menuPhoto and others) that the dialogs set and the background tasks read when they build their
 * requests. The save, delete and status tasks handle the same res_code values: 0 shows the server
 * message, 1 returns to a refreshed list and 9 wipes the local data and opens SignIn.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.AdapterView;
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
import app.ui.Constants;
import app.ui.CrashHandler;
import app.ui.DatabaseHelper;
import app.ui.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is held in public fields so the static dialog methods and the inner AsyncTask classes can
 * read and write it through the activity instance.
 */
public class EditMenu extends AppCompatActivity
{
    /**
     * One instance built with the activity as context; every form post and every photo load in
     * this class goes through it.
     */
    public ImageLoader apiClient = new ImageLoader(this);
    /**
     * Opened and closed around each use: once in onCreate to read the saved login, and again when
     * a task gets res_code 9 and resets the data.
     */
    public DatabaseHelper localDatabase = new DatabaseHelper(this);

    /**
     * merchantId, menuType and token are filled from loadData() in onCreate. merchantId and token
     * go into every request except the category list, which sends only menuType.
     */
    public String merchantId;
    /**
     * Also picks the placeholder image for rows without a photo: "4" selects one mipmap and any
     * other value the other.
     */
    public String menuType;
    public String token;
    /**
     * Holds a category id, not its name. The form field shows the name, while this value is sent
     * as the tipe part when saving. An empty value means no category is chosen, and the save check
     * rejects it.
     */
    public String menuCategory;
    /**
     * Empty while adding a new entry. A row tap sets it before any edit, delete or status dialog
     * opens, so those tasks act on that row.
     */
    public String menuId;
    /**
     * menuName, shortDesc and menuPrice are copies of the form values taken when save is pressed.
     * SaveMenuTask reads them later on its background thread instead of reading the views.
     */
    public String menuName;
    public String shortDesc;
    public String menuPrice;
    /**
     * Set to "1" or "0" by the status dialogs just before UpdateStockTask runs.
     */
    public String stockValue;
    /**
     * Parallel arrays from LoadCategoriesTask: index i of categoryNames is shown in the picker,
     * and index i of categoryIds is stored when that name is chosen. Both stay null until a load
     * returns at least one category.
     */
    public String[] categoryIds;
    public String[] categoryNames;
    /**
     * Position of the last tapped row. The option dialogs read menuItems at this index, so it must
     * match the array the list was built from.
     */
    public int selectedIndex;
    /**
     * 0 while the list is shown, 1 while the add or edit form is shown. goBack uses it to choose
     * between closing the form and finishing the activity.
     */
    public int editMode=0;

    public TextView titleText;
    public EditText nameEdit;
    public EditText categoryEdit;
    public EditText descriptionEdit;
    public EditText priceEdit;
    public ListView menuListView;
    /**
     * The same array the adapter draws from. LoadPhotosTask writes photos into its entries, so
     * rows change without a new adapter. It is null when the server returns no entries.
     */
    public MenuItem[] menuItems;
    public MenuAdapter menuAdapter=null;
    public ImageButton photoButton;
    public ImageButton rotateButton;
    /**
     * Photo for the form. It is null for a new entry until one is picked; otherwise it holds
     * either the picked image scaled by setMenuPhoto or the photo loaded for the entry being
     * edited.
     */
    public Bitmap menuPhoto=null;
    public RelativeLayout listLayout;
    public RelativeLayout addLayout;
    public RelativeLayout loadingLayout;

    /**
     * Request code passed to the image picker and matched again in onActivityResult.
     */
    private static final int SELECT_PICTURE=3;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installs CrashHandler as the default handler for uncaught exceptions on any thread that
        // has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(EditMenu.this));

        setContentView(R.layout.edit_menu_layout);
        // Lifts all StrictMode thread checks for the main thread, so disk or network work done
        // there is not reported or stopped by the policy.
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Makes sure the local database exists before it is opened. A failure here is ignored, and
        // the open below still runs.
        try
        {
            localDatabase.copyIfMissing();
        }
        catch (Exception ex)
        {

        }
        localDatabase.openDatabase();
        // The saved login comes back as a string array: index 0 is the merchant id, 1 the menu
        // type and 2 the token. The database is closed straight away because nothing else here
        // needs it until a res_code 9 reset.
        String[] savedData=localDatabase.loadData();
        localDatabase.close();

        merchantId=savedData[0];
        menuType=savedData[1];
        token=savedData[2];

        categoryIds=null;
        categoryNames=null;
        // Categories and menus load in parallel, and neither task waits for the other.
        new LoadCategoriesTask().execute();

        // Header Bar
        RelativeLayout headerBarLayout=findViewById(R.id.inc_header);
        titleText=headerBarLayout.findViewById(R.id.TVJudul);
        titleText.setText(getResources().getString(R.string.EditMenuTVJudul));

        ImageButton backImageButton=headerBarLayout.findViewById(R.id.BTBack);
        backImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        ImageButton refreshImageButton=headerBarLayout.findViewById(R.id.BTRefresh);
        refreshImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the arrays first means the picker offers no old categories while the
                // new request runs. The menu list reloads at the same time.
                categoryIds=null;
                categoryNames=null;
                new LoadCategoriesTask().execute();
                loadMenus();
            }
        });

        // The menu, save, delete and status tasks show this overlay in onPreExecute and hide it in
        // onPostExecute. Tapping it hides it early, which gives the screen back while a request is
        // still running.
        loadingLayout=findViewById(R.id.DialogLoading);
        loadingLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadingLayout.setVisibility(View.GONE);
            }
        });

        // List Menu
        listLayout=findViewById(R.id.RLListMenu);

        Button addMenuButton=findViewById(R.id.BTTambahMenu);
        // nameEdit, addLayout and the other views used here are assigned further down in onCreate.
        // The listener only runs after onCreate returns, so they are set by then.
        addMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new entry starts with an empty menuId, so a save sends no menu id.
                // menuCategory is emptied so a category must be picked again, and menuPhoto is
                // cleared so no photo part is sent unless one is picked.
                menuId="";
                menuCategory="";
                menuPhoto=null;
                nameEdit.setText("");
                categoryEdit.setText("");
                descriptionEdit.setText("");
                priceEdit.setText("");
                photoButton.setImageResource(R.mipmap.add_image);
                rotateButton.setVisibility(View.GONE);

                listLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);
                // editMode 1 makes both back paths close the form instead of finishing the
                // activity.
                editMode=1;

                hideKeyboard();
                titleText.setText(getResources().getString(R.string.EditMenuAddTVJudul));
            }
        });

        menuListView=findViewById(R.id.LIMenu);

        // Add / Edit Menu Form
        addLayout=findViewById(R.id.RLAddMenu);

        photoButton=findViewById(R.id.IBFotoMenu);
        // Opens the system picker for any image type; the chosen image arrives in onActivityResult
        // under SELECT_PICTURE. If no app can handle the intent, the exception is swallowed and
        // nothing opens.
        photoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent photoIntent=new Intent(Intent.ACTION_PICK);
                    photoIntent.setType("image/*");
                    startActivityForResult(photoIntent,SELECT_PICTURE);
                }
                catch (Exception ex)
                {

                }

            }
        });

        rotateButton=findViewById(R.id.IBRotate);
        rotateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Does nothing without a photo. Each press rebuilds menuPhoto turned a quarter
                    // turn clockwise with width and height swapped, so four presses restore the
                    // first orientation. The result is what SaveMenuTask will upload.
                    if (menuPhoto!=null)
                    {
                        Matrix rotateMatrix=new Matrix();
                        rotateMatrix.postRotate(90);
                        menuPhoto=Bitmap.createBitmap(menuPhoto, 0, 0, menuPhoto.getWidth(),menuPhoto.getHeight(), rotateMatrix, true);
                        photoButton.setImageBitmap(menuPhoto);
                    }
                }
                catch (Exception ex)
                {

                }
            }
        });

        nameEdit=findViewById(R.id.ETName);

        categoryEdit=findViewById(R.id.ETTipeMenu);
        // Both the click listener and the focus listener open the picker. The tap that first gives
        // the field focus reaches the focus listener, and later taps while the field keeps focus
        // reach the click listener.
        categoryEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCategoryPicker();
            }
        });
        categoryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                    showCategoryPicker();
            }
        });

        descriptionEdit=findViewById(R.id.ETDeskripsi);
        priceEdit=findViewById(R.id.ETHarga);

        // The local variable now points at the form's save button; the listener already set on the
        // list's add button stays on that view.
        addMenuButton=findViewById(R.id.BTAddMenu);
        addMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The values are stored in fields here because SaveMenuTask reads them later on
                // another thread rather than from the views.
                menuName=Utils.replaceText(nameEdit,"[^A-Za-z0-9 ]","");
                shortDesc=descriptionEdit.getText().toString().trim();
                menuPrice=Utils.replaceText(priceEdit,"[^0-9]","");

                // The empty checks come before parseInt, and short-circuiting means parseInt never
                // sees an empty string or more digits than an int holds. Any price below 100 is
                // rejected with the same message as an empty field. menuCategory is set by the add
                // button, the edit dialogs or the category picker before this form can be shown.
                if (menuName.equals("") || shortDesc.equals("") || menuPrice.equals("") || menuCategory.equals("") || menuPrice.length()>9 || Integer.parseInt(menuPrice)<100)
                    Toast.makeText(EditMenu.this,getResources().getString(R.string.ErrFormEmpty), Toast.LENGTH_LONG).show();
                else
                    new SaveMenuTask().execute();

                // The keyboard is hidden whether or not the save starts.
                hideKeyboard();
            }
        });

        loadMenus();
    }

    /**
     * Fetches the category list for menuType and fills the parallel categoryIds and categoryNames
     * arrays. It shows no loading overlay and reports no errors.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadCategoriesTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public Object doInBackground(Object... params)
        {
            // Stays empty if building or sending the request throws. The JSONObject parse in
            // onPostExecute then fails, and both arrays stay null.
            String response="";
            try
            {
                // Load Data
                MultipartEntity postParams=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postParams.addPart("tipe", new StringBody(menuType));
                String postUrl="?cmd=flapsortyf6jd";
                response=apiClient.postForm(postUrl,postParams);
            }
            catch (Exception ex)
            {

            }
            return response;
        }

        @Override
        public void onPostExecute(Object result)
        {
            String strResult=(String) result;

            try
            {
                // Cleared again here, so a parse failure, a missing data_category key or an empty
                // array all end with both arrays null.
                categoryIds=null;
                categoryNames=null;

                JSONObject jsonResult=new JSONObject(strResult);
                if (jsonResult.has("data_category"))
                {
                    JSONArray jsonArray=jsonResult.getJSONArray("data_category");
                    if (jsonArray.length()!=0)
                    {
                        categoryIds=new String[jsonArray.length()];
                        categoryNames=new String[jsonArray.length()];
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            String categoryId=jsonArray.getJSONObject(i).getString("id_category_menu");
                            String categoryName=jsonArray.getJSONObject(i).getString("name");
                            categoryIds[i]=categoryId.trim();
                            categoryNames[i]=categoryName.trim();
                        }
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Sends the form values held in the activity as one multipart post, adding the photo as a JPEG
     * part when there is one. On success it returns to the list.
     */
    @SuppressLint("StaticFieldLeak")
    public class SaveMenuTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params)
        {
            String response="";
            try
            {
                MultipartEntity postParams=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postParams.addPart("id_merchant", new StringBody(merchantId));
                postParams.addPart("token", new StringBody(token));
                postParams.addPart("id_menu", new StringBody(menuId));
                postParams.addPart("name", new StringBody(menuName));
                postParams.addPart("tipe", new StringBody(menuCategory));
                postParams.addPart("short_desc", new StringBody(shortDesc));
                postParams.addPart("price", new StringBody(menuPrice));
                // The ada part tells the server whether a foto_menu part is present: "1" comes
                // with the JPEG bytes at quality 90, and "0" comes with no image part. When an
                // entry with a loaded photo is edited, menuPhoto holds that photo, so it is
                // encoded and sent again.
                if (menuPhoto!=null)
                {
                    ByteArrayOutputStream imageStream=new ByteArrayOutputStream();
                    menuPhoto.compress(Bitmap.CompressFormat.JPEG,90,imageStream);
                    byte[] imageByteArray=imageStream.toByteArray();
                    postParams.addPart("foto_menu",new ByteArrayBody(imageByteArray,"Foto Menu.JPG"));
                    postParams.addPart("ada",new StringBody("1"));
                }
                else
                    postParams.addPart("ada",new StringBody("0"));
                // Drop the cached photo of this menu so it is reloaded
                try
                {
                    // The name is the cacheDirectory prefix plus MN, the menu id and .oj, so id 12
                    // gives MN12.oj. For a new entry menuId is empty, so the name is MN.oj. Any
                    // error here is ignored, and the post still goes out.
                    File dataFile=new File(Constants.cacheDirectory+"MN"+menuId+".oj");
                    if (dataFile.exists())
                        dataFile.delete();
                }
                catch (Exception ex)
                {

                }
                String postUrl="?cmd=uskldfjyuri7u";
                response=apiClient.postForm(postUrl,postParams);
            }
            catch (Exception ex)
            {

            }
            return response;
        }

        @Override
        public void onPostExecute(Object result)
        {
            String strResult=(String) result;

            try
            {
                // Hidden before parsing, so an empty or non-JSON reply still removes the overlay
                // and then ends in the ignored exception with no message shown.
                loadingLayout.setVisibility(View.GONE);

                JSONObject jsonResult=new JSONObject(strResult);
                if (jsonResult.has("res_code"))
                {
                    // res_code arrives as a string and is parsed to an int. Codes other than 0, 1
                    // and 9 fall through the switch with no effect.
                    int resultCode=Integer.parseInt(jsonResult.getString("res_code"));
                    switch (resultCode)
                    {
                        case 0:
                            Toast.makeText(EditMenu.this,jsonResult.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // Success returns to the list with the form fields emptied and the
                            // list reloaded. menuId, menuCategory and menuPhoto keep their values
                            // until the add button or goBack resets them.
                            listLayout.setVisibility(View.VISIBLE);
                            addLayout.setVisibility(View.GONE);
                            editMode=0;
                            nameEdit.setText("");
                            categoryEdit.setText("");
                            descriptionEdit.setText("");
                            priceEdit.setText("");
                            loadMenus();
                            hideKeyboard();
                            titleText.setText(getResources().getString(R.string.EditMenuTVJudul));
                            break;
                        case 9:
                            Toast.makeText(EditMenu.this,jsonResult.getString("res_message"), Toast.LENGTH_LONG).show();
                            // The server rejected the login: the saved data is reset, SignIn is
                            // started, and finishAffinity closes this activity and the ones below
                            // it in the same task.
                            localDatabase.openDatabase();
                            localDatabase.resetData();
                            localDatabase.close();
                            Intent signInIntent=new Intent(EditMenu.this,SignIn.class);
                            startActivity(signInIntent);
                            finishAffinity();
                            break;
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Deletes the entry whose id is in menuId. It only starts from the delete confirmation, so
     * menuId is the last tapped row.
     */
    @SuppressLint("StaticFieldLeak")
    public class DeleteMenuTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params)
        {
            String response="";
            try
            {
                // Load Data
                MultipartEntity postParams=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postParams.addPart("id_merchant", new StringBody(merchantId));
                postParams.addPart("token", new StringBody(token));
                postParams.addPart("id_menu", new StringBody(menuId));
                String postUrl="?cmd=vlasfgdte53yw";
                response=apiClient.postForm(postUrl,postParams);
            }
            catch (Exception ex)
            {

            }
            return response;
        }

        @Override
        public void onPostExecute(Object result)
        {
            String strResult=(String) result;

            try
            {
                loadingLayout.setVisibility(View.GONE);

                JSONObject jsonResult=new JSONObject(strResult);
                if (jsonResult.has("res_code"))
                {
                    int resultCode=Integer.parseInt(jsonResult.getString("res_code"));
                    switch (resultCode)
                    {
                        case 0:
                            Toast.makeText(EditMenu.this,jsonResult.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // On success the list layout comes back and is reloaded; the form
                            // fields are not cleared here.
                            listLayout.setVisibility(View.VISIBLE);
                            addLayout.setVisibility(View.GONE);
                            editMode=0;
                            loadMenus();
                            hideKeyboard();
                            break;
                        case 9:
                            Toast.makeText(EditMenu.this,jsonResult.getString("res_message"), Toast.LENGTH_LONG).show();
                            localDatabase.openDatabase();
                            localDatabase.resetData();
                            localDatabase.close();
                            Intent signInIntent=new Intent(EditMenu.this,SignIn.class);
                            startActivity(signInIntent);
                            finishAffinity();
                            break;
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Fetches all menu entries for the merchant, rebuilds menuItems and the adapter, sets the row
     * tap handler and then starts LoadPhotosTask to fill in the photos.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadMenuTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params)
        {
            String response="";
            try
            {
                // Load Data
                MultipartEntity postParams=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postParams.addPart("id_merchant", new StringBody(merchantId));
                postParams.addPart("token", new StringBody(token));
                String postUrl="?cmd=tpalsknvbnghy";
                response=apiClient.postForm(postUrl,postParams);
            }
            catch (Exception ex)
            {

            }
            return response;
        }

        @Override
        public void onPostExecute(Object result)
        {
            String strResult=(String) result;

            try
            {
                // Hidden first, so the overlay goes away even when the reply cannot be parsed.
                loadingLayout.setVisibility(View.GONE);

                JSONObject jsonResult=new JSONObject(strResult);
                // A reply without data_menu, or with an empty array, clears the list by removing
                // the adapter. An unparsable reply leaves the current list as it is.
                if (jsonResult.has("data_menu"))
                {
                    JSONArray jsonArray=jsonResult.getJSONArray("data_menu");
                    if (jsonArray.length()==0)
                    {
                        menuItems=null;
                        menuListView.setAdapter(null);

                    }
                    else
                    {
                        // The array is replaced before the loop. If an entry fails to parse, the
                        // exception ends the method before the new adapter is set.
                        menuItems=new MenuItem[jsonArray.length()];
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            String sMenuNumber=jsonArray.getJSONObject(i).getString("id_menu");
                            // Colons and single quotes are removed from the name before it is
                            // stored. price and status must be integer strings. The photo starts
                            // null, and LoadPhotosTask fills it later.
                            String sMenuName=jsonArray.getJSONObject(i).getString("name").replaceAll(":","").replaceAll("'","");
                            String sMenuCategory=jsonArray.getJSONObject(i).getString("category");
                            String sMenuCategoryId=jsonArray.getJSONObject(i).getString("id_category");
                            String sMenuDescription=jsonArray.getJSONObject(i).getString("description");
                            int nMenuPrice=Integer.parseInt(jsonArray.getJSONObject(i).getString("price"));
                            int nStatusMenu=Integer.parseInt(jsonArray.getJSONObject(i).getString("status"));
                            menuItems[i]=new MenuItem(sMenuNumber,sMenuName,sMenuDescription,nMenuPrice,sMenuCategory,sMenuCategoryId,nStatusMenu,null);
                        }
                        // Each load creates a new adapter over the new array and sets the tap
                        // handler again, replacing those from the previous load.
                        menuAdapter=new MenuAdapter(EditMenu.this,R.layout.inc_row_menu,menuItems);
                        menuListView.setAdapter(menuAdapter);
                        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                            {
                                try
                                {
                                    // The tapped position is saved so the dialogs read the same
                                    // row. Status chooses the dialog: above 1 opens
                                    // showStockDialog, 0 and 1 open the dialogs that also offer a
                                    // status change, and a negative status opens nothing.
                                    selectedIndex=position;
                                    menuId=menuItems[selectedIndex].menuId;
                                    if (menuItems[selectedIndex].status>1)
                                        showStockDialog(EditMenu.this);
                                    else
                                    {
                                        if (menuItems[selectedIndex].status==0)
                                            showStatusAvailableDialog(EditMenu.this);
                                        if (menuItems[selectedIndex].status==1)
                                            showStatusUnavailableDialog(EditMenu.this);
                                    }
                                }
                                catch (Exception ex)
                                {

                                }
                            }
                        });

                        // Photos load after the list is drawn, so rows appear first with
                        // placeholders.
                        new LoadPhotosTask().execute();
                    }
                }
                else
                {
                    menuItems=null;
                    menuListView.setAdapter(null);
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * One row of the list as parsed from data_menu. In this class photo is the only field changed
     * after construction, and only LoadPhotosTask changes it.
     */
    public class MenuItem
    {
        public String menuId;
        public String name;
        public String category;
        public String categoryId;
        public String description;
        public Bitmap photo;
        public int price;
        public int status;

        /**
         * The parameter order differs from the field order: description comes before price, and
         * category and categoryId come after it.
         */
        public MenuItem(String menuId,String name,String description,int price,String category,String categoryId,int status,Bitmap photo)
        {
            this.menuId=menuId;
            this.name=name;
            this.description=description;
            this.price=price;
            this.category=category;
            this.categoryId=categoryId;
            this.status=status;
            this.photo=photo;
        }
    }

    /**
     * Draws each MenuItem into an inc_row_menu row and reuses recycled rows through a
     * MenuRowHolder kept in the view tag.
     */
    public class MenuAdapter extends ArrayAdapter<MenuItem>
    {
        public Context context;
        public int layoutResourceId;
        /**
         * The same array passed to the superclass. getView indexes it directly, so photos written
         * into its items show on the next redraw.
         */
        public MenuItem[] data;

        public MenuAdapter(Context context,int layoutResourceId,MenuItem[] data)
        {
            super(context,layoutResourceId,data);
            this.layoutResourceId=layoutResourceId;
            this.context=context;
            this.data=data;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View itemRow=convertView;
            MenuRowHolder holder;

            // A row is inflated only when there is no recycled one. Its child views are looked up
            // once and cached in the tag, and a recycled row gets them back from the tag.
            if (itemRow==null)
            {
                LayoutInflater inflater=((Activity) context).getLayoutInflater();
                itemRow=inflater.inflate(layoutResourceId,parent,false);

                holder=new MenuRowHolder();

                holder.nameView=itemRow.findViewById(R.id.TVNama);
                holder.priceView=itemRow.findViewById(R.id.TVHarga);
                holder.descriptionView=itemRow.findViewById(R.id.TVDeskripsi);
                holder.categoryView=itemRow.findViewById(R.id.TVKategori);
                holder.statusView=itemRow.findViewById(R.id.TVStatus);
                holder.photoView=itemRow.findViewById(R.id.IVFotoMenu);
                holder.frameView=itemRow.findViewById(R.id.IVFrame);

                itemRow.setTag(holder);
            }
            else
                holder=(MenuRowHolder) itemRow.getTag();

            // Every holder view is set on each call, including the status colour and the photo,
            // because a recycled row still shows the previous item's values.
            MenuItem currentItem=data[position];
            holder.nameView.setText(currentItem.name);
            // The US format groups thousands with commas, which are then turned into dots: 12500
            // becomes "12,500", then "12.500", and is shown as "Rp. 12.500".
            String priceStr=String.format(Locale.US,"%,d",currentItem.price).replace(',','.');
            holder.priceView.setText("Rp. "+priceStr);
            holder.descriptionView.setText(currentItem.description);
            holder.categoryView.setText("#"+currentItem.category);
            // Status 0 shows red text, 1 shows blue, and any other value shows orange.
            if (currentItem.status==0)
            {
                holder.statusView.setText("Status : Tidak Tersedia");
                holder.statusView.setTextColor(Color.parseColor("#FF0000"));
            }
            else if (currentItem.status==1)
            {
                holder.statusView.setText("Status : Tersedia");
                holder.statusView.setTextColor(Color.parseColor("#0000FF"));
            }
            else
            {
                holder.statusView.setTextColor(Color.parseColor("#FF8000"));
                holder.statusView.setText("Status : Menunggu Validasi");
            }
            // The frame image is shown only over a real photo. Without one, the placeholder is
            // chosen by menuType: "4" gives tipe_d and anything else gives tipe_e.
            if (currentItem.photo!=null)
            {
                holder.photoView.setImageBitmap(currentItem.photo);
                holder.frameView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.frameView.setVisibility(View.GONE);
                if (menuType.equals("4"))
                    holder.photoView.setImageResource(R.mipmap.tipe_d);
                else
                    holder.photoView.setImageResource(R.mipmap.tipe_e);
            }

            return itemRow;
        }

        /**
         * Cache of a row's child views, stored as the row's tag so they are looked up once per
         * inflated row.
         */
        public class MenuRowHolder
        {
            public TextView nameView;
            public TextView priceView;
            public TextView descriptionView;
            public TextView categoryView;
            public TextView statusView;
            public ImageView photoView;
            public ImageView frameView;
        }
    }

    /**
     * Option dialog for rows whose status is above 1. Only items 0 and 1 of its array are handled:
     * 0 opens the form filled from the selected row, and 1 asks to delete it. Any other index just
     * closes the dialog.
     */
    public static void showStockDialog(final EditMenu menu)
    {
        AlertDialog.Builder itemDialog=new AlertDialog.Builder(menu,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        itemDialog.setTitle(menu.getResources().getString(R.string.EditMenuDialogOpsiMenu));
        String[] adapterItems=menu.getResources().getStringArray(R.array.ArrayOpsiMenuNoSetStok);

        itemDialog.setItems(adapterItems,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int item)
            {
                dialog.dismiss();
                switch (item)
                {
                    case 0:
                        menu.listLayout.setVisibility(View.GONE);
                        menu.addLayout.setVisibility(View.VISIBLE);
                        menu.editMode=1;
                        menu.hideKeyboard();
                        menu.titleText.setText(menu.getResources().getString(R.string.EditMenuEditTVJudul));
                        // menuCategory takes the row's category id while the field shows its name,
                        // the same split the category picker keeps. menuPhoto takes the loaded
                        // photo, or null if it has not arrived yet.
                        menu.menuCategory=menu.menuItems[menu.selectedIndex].categoryId;
                        menu.menuPhoto=menu.menuItems[menu.selectedIndex].photo;
                        menu.nameEdit.setText(menu.menuItems[menu.selectedIndex].name);
                        menu.categoryEdit.setText(menu.menuItems[menu.selectedIndex].category);
                        menu.descriptionEdit.setText(menu.menuItems[menu.selectedIndex].description);
                        menu.priceEdit.setText(String.valueOf(menu.menuItems[menu.selectedIndex].price));
                        if (menu.menuPhoto!=null)
                        {
                            menu.photoButton.setImageBitmap(menu.menuPhoto);
                            menu.rotateButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            menu.photoButton.setImageResource(R.mipmap.add_image);
                            menu.rotateButton.setVisibility(View.GONE);
                        }
                        break;

                    case 1:
                        menu.confirmDeleteMenu(menu.menuItems[menu.selectedIndex].name);
                        break;
                }
            }
        });

        AlertDialog dialog=itemDialog.create();
        Utils.showDialogWithBackground(0,dialog.getWindow(),dialog);
    }

    /**
     * Option dialog for rows with status 0. Items 0 and 1 behave as in showStockDialog. Item 2
     * sets stockValue to "1" and posts it through UpdateStockTask for menuId, which the row tap
     * already set.
     */
    public static void showStatusAvailableDialog(final EditMenu menu)
    {
        AlertDialog.Builder itemDialog=new AlertDialog.Builder(menu,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        itemDialog.setTitle(menu.getResources().getString(R.string.EditMenuDialogOpsiMenu));
        String[] adapterItems=menu.getResources().getStringArray(R.array.ArrayOpsiMenuSetTersedia);

        itemDialog.setItems(adapterItems,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int item)
            {
                dialog.dismiss();
                switch (item)
                {
                    case 0:
                        menu.listLayout.setVisibility(View.GONE);
                        menu.addLayout.setVisibility(View.VISIBLE);
                        menu.editMode=1;
                        menu.hideKeyboard();
                        menu.titleText.setText(menu.getResources().getString(R.string.EditMenuEditTVJudul));
                        menu.menuCategory=menu.menuItems[menu.selectedIndex].categoryId;
                        menu.menuPhoto=menu.menuItems[menu.selectedIndex].photo;
                        menu.nameEdit.setText(menu.menuItems[menu.selectedIndex].name);
                        menu.categoryEdit.setText(menu.menuItems[menu.selectedIndex].category);
                        menu.descriptionEdit.setText(menu.menuItems[menu.selectedIndex].description);
                        menu.priceEdit.setText(String.valueOf(menu.menuItems[menu.selectedIndex].price));
                        if (menu.menuPhoto!=null)
                        {
                            menu.photoButton.setImageBitmap(menu.menuPhoto);
                            menu.rotateButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            menu.photoButton.setImageResource(R.mipmap.add_image);
                            menu.rotateButton.setVisibility(View.GONE);
                        }
                        break;

                    case 1:
                        menu.confirmDeleteMenu(menu.menuItems[menu.selectedIndex].name);
                        break;

                    case 2:
                    {
                        menu.stockValue="1";
                        menu.new UpdateStockTask().execute();
                    }
                    break;
                }
            }
        });

        AlertDialog dialog=itemDialog.create();
        Utils.showDialogWithBackground(0,dialog.getWindow(),dialog);
    }

    /**
     * Counterpart for rows with status 1: item 2 sends stockValue "0" instead of "1".
     */
    public static void showStatusUnavailableDialog(final EditMenu menu)
    {
        AlertDialog.Builder itemDialog=new AlertDialog.Builder(menu,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        itemDialog.setTitle(menu.getResources().getString(R.string.EditMenuDialogOpsiMenu));
        String[] adapterItems=menu.getResources().getStringArray(R.array.ArrayOpsiMenuSetTidakTersedia);

        itemDialog.setItems(adapterItems,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int item)
            {
                dialog.dismiss();
                switch (item)
                {
                    case 0:
                        menu.listLayout.setVisibility(View.GONE);
                        menu.addLayout.setVisibility(View.VISIBLE);
                        menu.editMode=1;
                        menu.hideKeyboard();
                        menu.titleText.setText(menu.getResources().getString(R.string.EditMenuEditTVJudul));
                        menu.menuCategory=menu.menuItems[menu.selectedIndex].categoryId;
                        menu.menuPhoto=menu.menuItems[menu.selectedIndex].photo;
                        menu.nameEdit.setText(menu.menuItems[menu.selectedIndex].name);
                        menu.categoryEdit.setText(menu.menuItems[menu.selectedIndex].category);
                        menu.descriptionEdit.setText(menu.menuItems[menu.selectedIndex].description);
                        menu.priceEdit.setText(String.valueOf(menu.menuItems[menu.selectedIndex].price));
                        if (menu.menuPhoto!=null)
                        {
                            menu.photoButton.setImageBitmap(menu.menuPhoto);
                            menu.rotateButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            menu.photoButton.setImageResource(R.mipmap.add_image);
                            menu.rotateButton.setVisibility(View.GONE);
                        }
                        break;

                    case 1:
                        menu.confirmDeleteMenu(menu.menuItems[menu.selectedIndex].name);
                        break;

                    case 2:
                    {
                        menu.stockValue="0";
                        menu.new UpdateStockTask().execute();
                    }
                    break;
                }
            }
        });

        AlertDialog dialog=itemDialog.create();
        Utils.showDialogWithBackground(0,dialog.getWindow(),dialog);
    }

    /**
     * Posts stockValue for menuId as the stok part. On success it returns to the list with the
     * form emptied and reloads it, so the row's new status comes from the server's reply.
     */
    @SuppressLint("StaticFieldLeak")
    public class UpdateStockTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params)
        {
            String response="";
            try
            {
                MultipartEntity postParams=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postParams.addPart("id_merchant", new StringBody(merchantId));
                postParams.addPart("token", new StringBody(token));
                postParams.addPart("id_menu", new StringBody(menuId));
                postParams.addPart("stok", new StringBody(stockValue));
                String postUrl="?cmd=wpalsgdhet56w";
                response=apiClient.postForm(postUrl,postParams);
            }
            catch (Exception ex)
            {

            }
            return response;
        }

        @Override
        public void onPostExecute(Object result)
        {
            String strResult=(String) result;
            try
            {
                loadingLayout.setVisibility(View.GONE);

                JSONObject jsonResult=new JSONObject(strResult);
                if (jsonResult.has("res_code"))
                {
                    int resultCode=Integer.parseInt(jsonResult.getString("res_code"));
                    switch (resultCode)
                    {
                        case 0:
                            Toast.makeText(EditMenu.this,jsonResult.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            listLayout.setVisibility(View.VISIBLE);
                            addLayout.setVisibility(View.GONE);
                            editMode=0;
                            nameEdit.setText("");
                            categoryEdit.setText("");
                            descriptionEdit.setText("");
                            priceEdit.setText("");
                            loadMenus();
                            break;
                        case 9:
                            Toast.makeText(EditMenu.this,jsonResult.getString("res_message"), Toast.LENGTH_LONG).show();
                            localDatabase.openDatabase();
                            localDatabase.resetData();
                            localDatabase.close();
                            Intent signInIntent=new Intent(EditMenu.this,SignIn.class);
                            startActivity(signInIntent);
                            finishAffinity();
                            break;
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Fetches the photo of each entry in menuItems on the background thread, one request after
     * another.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadPhotosTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {

        }

        @Override
        public Object doInBackground(Object... params)
        {
            String response="";
            try
            {
                // Refresh the list after each photo so they appear one by one
                for(MenuItem mi : menuItems)
                {
                    mi.photo=apiClient.loadImage(2,mi.menuId,"?cmd=xpalhjdte6urk&id_merchant="+merchantId+"&token="+token+"&id_menu="+mi.menuId);
                    // Adapter changes must happen on the main thread, so each redraw is posted
                    // there; the loop does not wait for it before the next request.
                    runOnUiThread(()->refreshMenuList());
                }
            }
            catch (Exception ex)
            {

            }
            return response;
        }

        @Override
        public void onPostExecute(Object result)
        {
        }
    }

    /**
     * Asks for confirmation with the entry's name in the message. Only the positive button starts
     * DeleteMenuTask, which deletes whatever menuId holds at that moment.
     */
    public final void confirmDeleteMenu(String theName)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(EditMenu.this,android.R.style.Theme_Holo_Light_Dialog);
        builder.setMessage(getResources().getString(R.string.EditMenuDialogHapusMenu,theName));
        builder.setPositiveButton(getResources().getString(R.string.DialogPositiveBT),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                new DeleteMenuTask().execute();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog dialog=builder.create();
        Utils.showDialogWithBackground(0,dialog.getWindow(),dialog);
    }

    /**
     * Lists categoryNames and, on a choice, stores the id at the same index in menuCategory and
     * shows the name in the field. It uses whatever arrays the last LoadCategoriesTask left;
     * before that task completes, or after it fails, they are null.
     */
    public final void showCategoryPicker()
    {
        AlertDialog.Builder itemDialog=new AlertDialog.Builder(EditMenu.this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        itemDialog.setTitle(getResources().getString(R.string.EditMenuDialogPilihKategori));
        itemDialog.setItems(categoryNames,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int position)
            {
                dialog.dismiss();
                menuCategory=categoryIds[position];
                categoryEdit.setText(categoryNames[position]);
            }
        });
        AlertDialog dialog=itemDialog.create();
        Utils.showDialogWithBackground(0,dialog.getWindow(),dialog);
    }

    /**
     * From the form, it empties every form value and field and returns to the list without saving;
     * from the list, it finishes the activity. Both the header's back image and the system back
     * button call it.
     */
    public final void goBack()
    {
        if (editMode==1)
        {
            menuId="";
            menuCategory="";
            menuPhoto=null;
            nameEdit.setText("");
            categoryEdit.setText("");
            descriptionEdit.setText("");
            priceEdit.setText("");
            photoButton.setImageResource(R.mipmap.add_image);
            rotateButton.setVisibility(View.GONE);

            listLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            editMode=0;

            hideKeyboard();
            titleText.setText(getResources().getString(R.string.EditMenuTVJudul));
        }
        else
            finish();

    }

    /**
     * Hides the soft keyboard for the focused view. With no focused view, getCurrentFocus returns
     * null, and the resulting exception is ignored.
     */
    public final void hideKeyboard()
    {
        try
        {
            InputMethodManager inputManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Starts a new LoadMenuTask on each call. Overlapping calls are not merged, so whichever reply
     * arrives last sets the list.
     */
    public final void loadMenus()
    {
        new LoadMenuTask().execute();
    }

    /**
     * Redraws the rows from the adapter's current items. Before the first successful load
     * menuAdapter is null, and the ignored exception skips the call.
     */
    public void refreshMenuList()
    {
        try
        {
            menuAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick with returned data is handled; a cancelled picker changes nothing.
        // If the stream cannot be decoded, decodeStream returns null and setMenuPhoto throws
        // inside this try, leaving the old photo in place.
        if (resultCode==RESULT_OK && null != data)
        {
            if (requestCode==SELECT_PICTURE)
            {
                try
                {
                    Uri selectedImageUri=data.getData();
                    ContentResolver contentResolver=getContentResolver();
                    InputStream inputStream=contentResolver.openInputStream(selectedImageUri);
                    Bitmap srcBmp= BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    setMenuPhoto(srcBmp);
                }
                catch (Exception ex)
                {

                }
            }
        }

    }

    // Scales the picked image to cover a 150x150 bitmap, centred
    public final void setMenuPhoto(Bitmap srcBmp)
    {
        // The larger of the two ratios makes the shorter side exactly 150 while the other side
        // overflows, and centring splits the overflow evenly. For a 300x200 image: scale =
        // max(0.5, 0.75) = 0.75, scaled size 225x150, left = (150-225)/2 = -37.5, top = 0, so 37.5
        // pixels are cut from each side.
        int width=srcBmp.getWidth();
        int height=srcBmp.getHeight();
        float scale=Math.max(150.0F/width,150.0F/height);
        float scaledWidth=width*scale;
        float scaledHeight=scale*height;
        float left=(150.0F-scaledWidth)/2.0F;
        float top=(150.0F-scaledHeight)/2.0F;
        RectF targetRect=new RectF(left,top,scaledWidth+left,scaledHeight+top);
        // Drawing the whole source into a rectangle larger than the bitmap keeps only the part
        // that falls inside 0..150 on both axes.
        Bitmap dstBmp=Bitmap.createBitmap(150,150,srcBmp.getConfig());
        new Canvas(dstBmp).drawBitmap(srcBmp,null,targetRect,null);
        this.menuPhoto=dstBmp;
        photoButton.setImageBitmap(dstBmp);
        // Shows the rotate control now that there is a photo to turn.
        if (menuPhoto!=null)
            rotateButton.setVisibility(View.VISIBLE);
    }

    /**
     * The system back button takes the same path as the header's back button, so it closes the
     * form before leaving the screen.
     */
    @Override
    public void onBackPressed()
    {
        goBack();
    }
}
