/*
 * Runs a merchant registration screen that collects a name, merchant type, phone, password,
 * categories, map location, address, weekly opening hours and a photo, checks them on the device,
 * then uploads them as one multipart form. onCreate wires each input field to a dialog or to
 * another activity. The dialog and result handlers write the chosen values into shared activity
 * fields, which the sign-up button validates and MerchantSubmitTask reads on a background thread.
 * Category lists for the two merchant types are fetched by two AsyncTasks and cached in parallel
 * arrays, and the category dialog needs them before it will open. Photos pass through setPhoto and
 * cropToBanner, so a 250x150 image is uploaded; a successful reply opens SignUpMenu and closes
 * this task's activities.
 */
package com.lordedor.kojekmerchant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

import app.ui.CrashHandler;
import app.ui.ImageLoader;
import app.ui.SignUpLongClickListener;
import app.ui.SignUpWebViewClient;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all form state in public fields shared by its listeners, dialogs and inner tasks; the
 * inner AsyncTask classes are non-static, so they read and write these fields directly.
 */
public class SignUp extends AppCompatActivity {

	/**
	 * Used in this class only for its postForm calls, which send a multipart form to a command
	 * path and return the reply as a string.
	 */
	public ImageLoader apiClient = new ImageLoader(this);
	/**
	 * Day picked for the hours dialog, 1 for Monday through 7 for Sunday; a field's listener sets
	 * it just before opening the dialog.
	 */
	public int hourDayIndex = 0;
	/**
	 * originalBitmap is the 250x250 square kept as the source for rotation; photoBitmap is the
	 * 250x150 banner that is shown and uploaded.
	 */
	public Bitmap photoBitmap, originalBitmap;
	/**
	 * Parallel id and name arrays for each merchant type, index-aligned; null until loaded, after
	 * a failed request, or when the server lists no categories.
	 */
	public String[] categoryIdsType4, categoryNamesType4;
	public String[] categoryIdsType5 = null;
	public String[] categoryNamesType5 = null;
	/**
	 * 0 while the password is masked, 1 while it is shown; the toggle button flips it.
	 */
	public int passwordVisible = 0;
	/**
	 * categoryIds holds the chosen ids joined with "|"; latitude and longitude hold integer
	 * micro-degree strings, with "" meaning not chosen.
	 */
	public String name, merchantType, phone, password, categoryIds, latitude, longitude, address;
	/**
	 * Each day's opening and closing time is stored as an HHMM integer, such as 800 for 08:00; 0
	 * and 0 means closed or not set.
	 */
	public int openMonday, closeMonday, openTuesday, closeTuesday, openWednesday, closeWednesday, openThursday, closeThursday,
			openFriday, closeFriday, openSaturday, closeSaturday, openSunday, closeSunday = 0;
	public RelativeLayout loadingDialog;
	public EditText etName, etMerchantType, etPhone, etPassword, etCategory, etLocation, etAddress, etOpenHourMonday, etOpenHourTuesday,
			etOpenHourWednesday, etOpenHourThursday, etOpenHourFriday, etOpenHourSaturday, etOpenHourSunday;
	public ImageButton btnPhoto, btnRotate, btnShowPassword;
	public CheckBox cbTos;
	public WebView wvTos;
	/**
	 * Rebuilt each time the category dialog opens, index-aligned with the id and name arrays of
	 * the type shown.
	 */
	public CheckBox[] categoryCheckBoxes;
	/**
	 * Read from a string-array resource; entries 0 and 1 map to merchant types "4" and "5" in the
	 * type dialog.
	 */
	public String[] typeNames;
	
	public static boolean consumeTouch(View v)
	{
		return true;
	}

	/**
	 * Turns a freshly decoded picture into the 250x250 square kept in originalBitmap and the
	 * banner shown and uploaded. Worked: a 1000x500 source gives ratioX 0.25 and ratioY 0.5, so
	 * scale 0.5 sizes it to 500x250, drawn from x = -125 and y = 0, which keeps the middle 250
	 * columns. The passed bitmap is recycled at the end, so the caller must not use it afterwards.
	 */
	public final void setPhoto(Bitmap bmp)
	{
		int dWidth = bmp.getWidth();
		int dHeight = bmp.getHeight();
		int newWidth = 250;
		float ratioX = newWidth / (float) dWidth;
		float ratioY = newWidth / (float) dHeight;
		// scale so the picture covers the whole 250x250 square, then center it
		float scale = Math.max( ratioX, ratioY );
		float fmiddleX = scale * dWidth;
		float fmiddleY = scale * dHeight;
		fmiddleX = (newWidth - fmiddleX) / 2;
		fmiddleY = (newWidth - fmiddleY) / 2;
		RectF fMiddlePoint = new RectF( fmiddleX, fmiddleY, fmiddleX + (scale * dWidth), fmiddleY + (scale * dHeight) );
		
		Bitmap scaledBitmap = Bitmap.createBitmap( newWidth, newWidth, bmp.getConfig() );
		Canvas scaledCanvas = new Canvas( scaledBitmap );
		scaledCanvas.drawBitmap( bmp, null, fMiddlePoint, null );
		originalBitmap = scaledBitmap;
		photoBitmap = cropToBanner( originalBitmap );
		btnPhoto.setImageBitmap( photoBitmap );
		
		// The rotate button stays hidden until the first photo has been set.
		if ( photoBitmap != null )
		{
			btnRotate.setVisibility( View.VISIBLE );
		}
		
		bmp.recycle();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set as the default handler first, so uncaught exceptions on threads without their own
		// handler, including the tasks below, reach CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler( new CrashHandler( this ) );
		
		setContentView( R.layout.sign_up_layout );
		
		// Permitting everything lifts this thread's StrictMode checks, including the one that
		// flags network access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy( policy );
		
		// Starts from an empty form; merchantType begins as "4", so categories for the first type
		// can be chosen before any type is picked.
		photoBitmap = null;
		name = "";
		merchantType = "4";
		phone = "";
		password = "";
		categoryIds = "";
		latitude = "";
		longitude = "";
		address = "";
		openMonday = 0;
		closeMonday = 0;
		openTuesday = 0;
		closeTuesday = 0;
		openWednesday = 0;
		closeWednesday = 0;
		openThursday = 0;
		closeThursday = 0;
		openFriday = 0;
		closeFriday = 0;
		openSaturday = 0;
		closeSaturday = 0;
		openSunday = 0;
		closeSunday = 0;
		
		typeNames = getResources().getStringArray( R.array.ArrayOpsiTipe );
		
		RelativeLayout layoutHead = findViewById( R.id.inc_header );
		
		( (TextView) layoutHead.findViewById( R.id.TVJudul ) ).setText( getResources().getString( R.string.SignUpTVJudul ) );
		
		( (ImageButton) layoutHead.findViewById( R.id.BTRefresh ) ).setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the chosen categories only; the category lists are not fetched again.
				if ( !merchantType.equals( "" ) )
				{
					etCategory.setText( "" );
					categoryIds = "";
				}
			}
		} );
		
		loadingDialog = findViewById( R.id.DialogLoading );
		
		loadingDialog.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the overlay hides it; a running submit task carries on and hides it
				// again when its reply arrives.
				loadingDialog.setVisibility( View.GONE );
			}
		} );
		
		btnPhoto = findViewById( R.id.IBFotoMerchant );
		
		btnPhoto.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Request code 3 routes the picked image to the photo branch of
					// onActivityResult; a failure to start the picker is ignored.
					Intent intent = new Intent( Intent.ACTION_PICK );
					intent.setType( "image/*" );
					startActivityForResult( intent, 3 );
				}
				catch ( Exception e )
				{
				}
			}
		} );
		
		btnRotate = findViewById( R.id.IBRotate );
		
		btnRotate.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Rotates the square rather than the banner and then crops again, so repeated
					// presses keep turning the full 250x250 picture by 90 degrees; a square stays
					// 250x250 after rotation.
					if ( photoBitmap != null )
					{
						Bitmap bmp = originalBitmap;
						int width = bmp.getWidth();
						int height = bmp.getHeight();
						Matrix matrix = new Matrix();
						matrix.postRotate( 90 );
						
						originalBitmap = Bitmap.createBitmap( bmp, 0, 0, width, height, matrix, true );
						photoBitmap = cropToBanner( originalBitmap );
						btnPhoto.setImageBitmap( photoBitmap );
					}
				}
				catch ( Exception e )
				{
				}
			}
		} );
		
		etName = findViewById( R.id.ETName );
		
		etMerchantType = findViewById( R.id.ETTipeMerchant );
		
		// The click and focus listeners both open the type list, so either way of entering the
		// field shows it.
		etMerchantType.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMerchantTypeDialog();
			}
		} );
		
		etMerchantType.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					showMerchantTypeDialog();
				}
			}
		} );
		
		etPhone = findViewById( R.id.ETPhone );
		
		etPassword = findViewById( R.id.ETPassword );
		
		btnShowPassword = findViewById( R.id.BTShowPassword );
		
		btnShowPassword.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if ( passwordVisible == 0 )
					{
						passwordVisible = 1;
						// The plain text class shows the characters; adding the password variation
						// masks them again.
						etPassword.setInputType( InputType.TYPE_CLASS_TEXT );
						btnShowPassword.setImageResource( R.drawable.ic_visibility_on );
						// Puts the cursor back after the last character once the input type has
						// changed.
						etPassword.setSelection( etPassword.getText().length() );
					}
					else
					{
						passwordVisible = 0;
						etPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
						btnShowPassword.setImageResource( R.drawable.ic_visibility_off );
						etPassword.setSelection( etPassword.getText().length() );
					}
				}
				catch ( Exception e )
				{
				}
			}
		} );
		
		etCategory = findViewById( R.id.ETKategori );
		
		// As with the type field, either a click or gaining focus opens the category dialog.
		etCategory.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCategoryDialog();
			}
		} );
		
		etCategory.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					showCategoryDialog();
				}
			}
		} );
		
		etLocation = findViewById( R.id.ETLokasi );
		
		etLocation.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Request code 1 makes onActivityResult read the latitude and longitude extras
				// returned by ChooseLocation.
				Intent intent = new Intent( SignUp.this, ChooseLocation.class );
				startActivityForResult( intent, 1 );
			}
		} );
		
		etLocation.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					Intent intent = new Intent( SignUp.this, ChooseLocation.class );
					startActivityForResult( intent, 1 );
				}
			}
		} );
		
		etAddress = findViewById( R.id.ETAlamat );
		etOpenHourMonday = findViewById( R.id.ETOpenHourSenin );
		
		// Each weekday field sets hourDayIndex before opening the shared hours dialog. The order
		// matters, because the dialog's OK handler reads the index only when pressed to pick which
		// day's fields to fill.
		etOpenHourMonday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 1;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourMonday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 1;
					showOpenHourDialog();
				}
			}
		} );
		
		etOpenHourTuesday = findViewById( R.id.ETOpenHourSelasa );
		
		etOpenHourTuesday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 2;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourTuesday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 2;
					showOpenHourDialog();
				}
			}
		} );
		
		etOpenHourWednesday = findViewById( R.id.ETOpenHourRabu );
		
		etOpenHourWednesday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 3;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourWednesday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 3;
					showOpenHourDialog();
				}
			}
		} );
		
		etOpenHourThursday = findViewById( R.id.ETOpenHourKamis );
		
		etOpenHourThursday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 4;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourThursday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 4;
					showOpenHourDialog();
				}
			}
		} );
		
		etOpenHourFriday = findViewById( R.id.ETOpenHourJumat );
		
		etOpenHourFriday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 5;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourFriday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 5;
					showOpenHourDialog();
				}
			}
		} );
		
		etOpenHourSaturday = findViewById( R.id.ETOpenHourSabtu );
		
		etOpenHourSaturday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 6;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourSaturday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 6;
					showOpenHourDialog();
				}
			}
		} );
		
		etOpenHourSunday = findViewById( R.id.ETOpenHourMinggu );
		
		etOpenHourSunday.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hourDayIndex = 7;
				showOpenHourDialog();
			}
		} );
		
		etOpenHourSunday.setOnFocusChangeListener( new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( hasFocus )
				{
					hourDayIndex = 7;
					showOpenHourDialog();
				}
			}
		} );
		
		cbTos = findViewById( R.id.CBTos );
		
		TextView tvTos = findViewById( R.id.TVTos );
		
		tvTos.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// A fresh dialog with its own WebView is built on every tap, and wvTos is
					// pointed at the newest one.
					final Dialog dialog = new Dialog( SignUp.this );
					dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
					dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
					dialog.setContentView( R.layout.inc_dialog_webview );
					wvTos = dialog.findViewById( R.id.WVKonten );
					wvTos.setWebViewClient( new SignUpWebViewClient( SignUp.this ) );
					// consume long clicks so the page text cannot be selected
					wvTos.setOnLongClickListener( SignUpLongClickListener.INSTANCE );
					wvTos.setLongClickable( false );
					wvTos.setHapticFeedbackEnabled( false );
					wvTos.loadUrl( "https://www.merchant-portal.example/kebijakan_privasi_mobile.html" );
					ImageButton btnBack = dialog.findViewById( R.id.BTBack );
					
					btnBack.setOnClickListener( new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Back only closes the dialog; it does not tick the terms checkbox.
							dialog.cancel();
						}
					} );
					
					dialog.show();
				}
				catch ( Exception e )
				{
				}
			}
		} );
		
		// Span offsets count characters in this exact text: 0-18 is the leading phrase, 19-36 the
		// first linked phrase, 37-40 the word between, and 41-59 the second phrase, which ends the
		// 59-character text. Editing the text means recounting every offset, or setSpan throws and
		// the catch leaves the later spans unset.
		String strText = "Saya setuju dengan Kebijakan Privasi dan Syarat & Ketentuan";
		SpannableString spanString = new SpannableString( strText );
		
		try
		{
			spanString.setSpan( new ForegroundColorSpan( Color.BLACK ), 0, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			spanString.setSpan( new ForegroundColorSpan( Color.BLUE ), 19, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			spanString.setSpan( new StyleSpan( Typeface.BOLD ), 19, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			spanString.setSpan( new ForegroundColorSpan( Color.BLACK ), 37, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			spanString.setSpan( new ForegroundColorSpan( Color.BLUE ), 41, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			spanString.setSpan( new StyleSpan( Typeface.BOLD ), 41, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		catch ( Exception e )
		{
		}
		
		tvTos.setText( spanString );
		
		Button btnSignUp = findViewById( R.id.BTSignUp );
		
		btnSignUp.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Keeps only ASCII letters, digits and spaces; for example "Warung Jaya No.5"
				// becomes "Warung Jaya No5". The address below is cleaned the same way.
				name = etName.getText().toString().replaceAll( "[^A-Za-z0-9 ]", "" );
				phone = etPhone.getText().toString().trim();
				password = etPassword.getText().toString();
				address = etAddress.getText().toString().replaceAll( "[^A-Za-z0-9 ]", "" );
				// Rewrites the country prefix to a leading zero; for example "+628123456789"
				// becomes "08123456789" before the length and digit check.
				phone = phone.replace( "+62", "0" );
				
				// A short or non-numeric number is blanked, so the empty-field check below also
				// rejects the form and both messages appear.
				if ( phone.length() < 9 || !phone.matches( "^[+]?[0-9]*$" ) )
				{
					Toast.makeText( SignUp.this, getResources().getString( R.string.ErrPhoneUnvalid ), Toast.LENGTH_LONG ).show();
					phone = "";
				}
				
				// Every "99999" substring in the joined id list becomes "0" before sending.
				categoryIds = categoryIds.replace( "99999", "0" );
				
				// Submitting needs a photo, every text value, a location other than the 0 left by
				// missing extras, and at least one day with a non-zero time; a week with every day
				// closed fails here.
				if ( photoBitmap == null || name.equals( "" ) || merchantType.equals( "" ) || phone.equals( "" ) || password.equals( "" ) ||
					categoryIds.equals( "" ) || longitude.equals( "" ) || latitude.equals( "" ) || address.equals( "" ) || latitude.equals( "0" ) ||
					longitude.equals( "0" ) || ( openMonday == 0 && closeMonday == 0 && openTuesday == 0 && closeTuesday == 0 && openWednesday == 0 &&
					closeWednesday == 0 && openThursday == 0 && closeThursday == 0 && openFriday == 0 && closeFriday == 0 && openSaturday == 0 && closeSaturday ==
					0 && openSunday == 0 && closeSunday == 0 ) )
				{
					Toast.makeText( SignUp.this, getResources().getString( R.string.ErrFormEmpty ), Toast.LENGTH_LONG ).show();
				}
				else if ( cbTos.isChecked() )
				{
					// A new task object is made on each press, because an AsyncTask instance can
					// run only once.
					new MerchantSubmitTask().execute();
				}
				else
				{
					Toast.makeText( SignUp.this, getResources().getString( R.string.ErrTOSAgrement ), Toast.LENGTH_LONG ).show();
				}
			}
		} );
		
		// Both category lists are fetched at start, so the category dialog can open without
		// waiting for a type choice.
		reloadCategories();
	}
	
	/**
	 * Produces the 250x150 banner drawn from a bitmap. Worked: for the 250x250 square from
	 * setPhoto the scale is 1, so the picture is drawn at 250x250 with left 0 and top (150 - 250)
	 * / 2 = -50, keeping rows 50 to 199.
	 */
	public final Bitmap cropToBanner(Bitmap bitmap)
	{
		int targetWidth  = 250;
		int targetHeight = 150;
		
		int sourceWidth  = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		
		float scaleX = targetWidth  / (float) sourceWidth;
		float scaleY = targetWidth / (float) sourceHeight;
		float scale  = Math.max(scaleX, scaleY);
		
		float scaledWidth  = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;
		
		float left = (targetWidth  - scaledWidth)  / 2f;
		float top  = (targetHeight - scaledHeight) / 2f;
		
		RectF scaledRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
		
		Bitmap croppedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, bitmap.getConfig());
		Canvas canvas = new Canvas(croppedBitmap);
		
		canvas.drawBitmap( bitmap, null, scaledRect, null);
		
		return croppedBitmap;
	}
	
	/**
	 * Reads one day's opening and closing time from two spinners and stores them for the day in
	 * hourDayIndex. Worked: 08:00 to 17:30 gives 800 < 1730, so 800 and 1730 are stored and the
	 * field is labelled with both times.
	 */
	@SuppressLint("SetTextI18n")
	public final void showOpenHourDialog()
	{
		try
		{
			final Dialog dialog = new Dialog( SignUp.this );
			dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
			dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
			dialog.setContentView( R.layout.inc_dialog_pilih_jambuka );
			final Spinner spinnerOpen = dialog.findViewById( R.id.SPBuka );
			final Spinner spinnerClose = dialog.findViewById( R.id.SPTutup );
			Button btnOK = dialog.findViewById( R.id.BTOKJamBuka );
			
			btnOK.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// hours such as "08:00" are compared and stored as 800
					if ( Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) ) < Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) ) )
					{
						// Index values outside 1-7 store nothing, but the dialog still closes.
						switch ( hourDayIndex )
						{
							case 1:
								openMonday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeMonday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourMonday.setText( "Senin ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem().toString()
									+ " )" );
								break;
							
							case 2:
								openTuesday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeTuesday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourTuesday.setText( "Selasa ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem()
									.toString() + " )" );
								break;
							
							case 3:
								openWednesday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeWednesday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourWednesday.setText( "Rabu ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem()
									.toString() + " )" );
								break;
							
							case 4:
								openThursday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeThursday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourThursday.setText( "Kamis ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem()
									.toString() + " )" );
								break;
							
							case 5:
								openFriday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeFriday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourFriday.setText( "Jum'at ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem()
									.toString() + " )" );
								break;
							
							case 6:
								openSaturday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeSaturday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourSaturday.setText( "Sabtu ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem()
									.toString() + " )" );
								break;
							
							case 7:
								openSunday = Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) );
								closeSunday = Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) );
								etOpenHourSunday.setText( "Minggu ( " + spinnerOpen.getSelectedItem().toString() + " s/d " + spinnerClose.getSelectedItem()
									.toString() + " )" );
								break;
						}
					}
					else if ( Integer.parseInt( spinnerOpen.getSelectedItem().toString().replace( ":", "" ) ) == 0 && Integer.parseInt( spinnerClose.getSelectedItem().toString().replace( ":", "" ) ) == 0 )
					{
						switch ( hourDayIndex )
						{
							case 1:
								openMonday = 0;
								closeMonday = 0;
								etOpenHourMonday.setText( "Senin ( TUTUP )" );
								break;
							
							case 2:
								openTuesday = 0;
								closeTuesday = 0;
								etOpenHourTuesday.setText( "Selasa ( TUTUP )" );
								break;
							
							case 3:
								openWednesday = 0;
								closeWednesday = 0;
								etOpenHourWednesday.setText( "Rabu ( TUTUP )" );
								break;
							
							case 4:
								openThursday = 0;
								closeThursday = 0;
								etOpenHourThursday.setText( "Kamis ( TUTUP )" );
								break;
							
							case 5:
								openFriday = 0;
								closeFriday = 0;
								etOpenHourFriday.setText( "Jum'at ( TUTUP )" );
								break;
							
							case 6:
								openSaturday = 0;
								closeSaturday = 0;
								etOpenHourSaturday.setText( "Sabtu ( TUTUP )" );
								break;
							
							case 7:
								openSunday = 0;
								closeSunday = 0;
								etOpenHourSunday.setText( "Minggu ( TUTUP )" );
								break;
						}
					}
					else
					{
						Toast.makeText( SignUp.this, "Jam buka dan tutup merchant tidak valid!", Toast.LENGTH_LONG ).show();
					}
					
					// Closes in every case, so after an invalid choice the field must be tapped
					// again.
					dialog.cancel();
				}
			} );
			
			dialog.show();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * The id list is rebuilt from scratch each time the dialog opens. Ids are joined with "|" and
	 * names with ", ". Worked: checking ids "3" and "7" named A and B gives "3|7" and "A, B". The
	 * field is emptied with the ids, so with no box checked both stay empty.
	 */
	public final void showCategoryDialog()
	{
		Dialog dialog;
		Button btnOK;
		
		try
		{
			// Clearing happens on opening, so backing out of the dialog without pressing OK leaves
			// no category chosen.
			categoryIds = "";
			etCategory.setText( "" );
			
			// Any merchant type other than "4" uses the type 5 lists.
			if ( merchantType.equals( "4" ) )
			{
				// A null list means it is not loaded yet, the request failed or the server sent
				// none; the dialog then does not open and shows no message.
				if ( categoryIdsType4 == null )
				{
					return;
				}
				
				dialog = new Dialog( this );
				dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
				dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
				dialog.setContentView( R.layout.inc_dialog_pilih_kategori );
				LinearLayout layoutCategory = dialog.findViewById( R.id.LLKategori );
				
				// Boxes share indexes with the id and name arrays, which the OK handler relies on
				// when reading them back.
				categoryCheckBoxes = new CheckBox[categoryIdsType4.length];
				
				for ( int a=0; a < categoryIdsType4.length; a++ )
				{
					CheckBox checkBox = new CheckBox( this );
					checkBox.setText( categoryNamesType4[a] );
					categoryCheckBoxes[a] = checkBox;
					layoutCategory.addView( checkBox );
				}
				
				btnOK = dialog.findViewById( R.id.BTOKKategori );
				
				final Dialog finalDialog = dialog;
				btnOK.setOnClickListener( new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String categoryName = "";
						
						for ( int a=0; a < categoryIdsType4.length; a++ )
						{
							if ( categoryCheckBoxes[a].isChecked() )
							{
								categoryIds += categoryIdsType4[a] + "|";
								categoryName += categoryNamesType4[ a ] + ", ";
							}
						}
						
						if ( categoryIds.length() != 0 )
						{
							// Drops the trailing "|" from the ids and the trailing ", " from the
							// names added by the loop.
							categoryIds = categoryIds.substring( 0, categoryIds.length() - 1 );
							categoryName = categoryName.substring( 0, categoryName.length() - 2 );
							etCategory.setText( categoryName );
						}
						
						finalDialog.cancel();
					}
				} );
			}
			else
			{
				// Same flow as the type 4 branch, built from the type 5 arrays.
				if ( categoryIdsType5 == null )
				{
					return;
				}
				
				dialog = new Dialog( this );
				dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
				dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
				dialog.setContentView( R.layout.inc_dialog_pilih_kategori );
				LinearLayout layoutCategory = dialog.findViewById( R.id.LLKategori );
				
				categoryCheckBoxes = new CheckBox[categoryIdsType5.length];
				
				for ( int a=0; a < categoryIdsType5.length; a++ )
				{
					CheckBox checkBox = new CheckBox( this );
					checkBox.setText( categoryNamesType5[a] );
					categoryCheckBoxes[a] = checkBox;
					layoutCategory.addView( checkBox );
				}
				
				btnOK = dialog.findViewById( R.id.BTOKKategori );
				
				final Dialog finalDialog = dialog;
				btnOK.setOnClickListener( new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String categoryName = "";
						
						for ( int a=0; a < categoryIdsType5.length; a++ )
						{
							if ( categoryCheckBoxes[a].isChecked() )
							{
								categoryIds += categoryIdsType5[a] + "|";
								categoryName += categoryNamesType5[ a ] + ", ";
							}
						}
						
						if ( categoryIds.length() != 0 )
						{
							categoryIds = categoryIds.substring( 0, categoryIds.length() - 1 );
							categoryName = categoryName.substring( 0, categoryName.length() - 2 );
							etCategory.setText( categoryName );
						}
						
						finalDialog.cancel();
					}
				} );
			}
			
			dialog.show();
		}
		catch ( Exception e )
		{
		}
	}
	
	public final void showMerchantTypeDialog()
	{
		// Lists typeNames as choices; picking one dismisses the dialog before the choice is
		// applied.
		AlertDialog.Builder dialog = new AlertDialog.Builder( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar );
		dialog.setTitle( getResources().getString( R.string.SignUpPilihTipeTitle ) );
		
		dialog.setItems( typeNames, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface pDiag, int pItemIdx)
			{
				pDiag.dismiss();
				
				// Item 0 maps to type "4" and item 1 to "5"; any other index returns before the
				// category is cleared.
				switch ( pItemIdx )
				{
					case 0:
						merchantType = "4";
						etMerchantType.setText( typeNames[0] );
						
						// reloadCategories clears and fetches both lists again, not only the
						// missing one.
						if ( categoryIdsType4 == null )
						{
							reloadCategories();
						}
						break;
					
					case 1:
						merchantType = "5";
						etMerchantType.setText( typeNames[1] );
						
						if ( categoryIdsType5 == null )
						{
							reloadCategories();
						}
						break;
					
					default:
						return;
				}
				
				// Category ids belong to one type, so switching type drops the old selection.
				etCategory.setText( "" );
				categoryIds = "";
			}
		} );
		
		AlertDialog diag = dialog.create();
		diag.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		diag.show();
	}
	
	/**
	 * Nulls both lists first, so the category dialog will not open until fresh data arrives, then
	 * starts both fetches. Started with execute(), they run one after another on AsyncTask's
	 * default serial executor, and each fills its arrays in onPostExecute on the main thread.
	 */
	public final void reloadCategories()
	{
		categoryIdsType4 = null;
		categoryNamesType4 = null;
		categoryIdsType5 = null;
		categoryNamesType5 = null;
		new CategoryLoaderType4().execute();
		new CategoryLoaderType5().execute();
	}
	
	/**
	 * Fetches the type 4 category list into categoryIdsType4 and categoryNamesType4. It expects a
	 * JSON object whose data_category array holds objects with id_category_merchant and name
	 * strings.
	 */
	@SuppressLint("StaticFieldLeak")
	public class CategoryLoaderType4 extends AsyncTask<String, String, String>
	{
		@Override
		public String doInBackground(String... args)
		{
			String strResult = "";
			
			try
			{
				MultipartEntity params = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );
				params.addPart( "tipe", new StringBody( "4" ) );
				// On any exception the result stays the empty string, which makes the JSON parse
				// in onPostExecute throw and leaves the lists null.
				strResult = apiClient.postForm( "?cmd=eaplskbnmghfs",params );
			}
			catch ( Exception e ) 
			{
			}
			
			return strResult;
		}
		
		@Override
		public void onPreExecute()
		{
		}
		
		@Override
		public void onPostExecute(String data)
		{
			try
			{
				// Cleared first, so a failed reply never leaves the previous list in place.
				categoryIdsType4 = null;
				categoryNamesType4 = null;
				JSONObject json = new JSONObject( data );
				
				if ( json.has( "data_category" ) )
				{
					JSONArray jsonArray = json.getJSONArray( "data_category" );
					
					// An empty array keeps both arrays null, which the category dialog treats the
					// same as not loaded.
					if ( jsonArray.length() != 0 )
					{
						categoryIdsType4 = new String[jsonArray.length()];
						categoryNamesType4 = new String[jsonArray.length()];
						
						for ( int a=0; a < jsonArray.length(); a++ )
						{
							String id = jsonArray.getJSONObject( a ).getString( "id_category_merchant" );
							String name = jsonArray.getJSONObject( a ).getString( "name" );
							// Ids and names are trimmed before they are stored.
							categoryIdsType4[a] = id.trim();
							categoryNamesType4[a] = name.trim();
						}
					}
				}
			}
			catch ( Exception e ) 
			{
			}
		}
	}

	/**
	 * Same as CategoryLoaderType4, but posts tipe 5 and fills the type 5 arrays.
	 */
	@SuppressLint("StaticFieldLeak")
	public class CategoryLoaderType5 extends AsyncTask<String, String, String>
	{
		@Override
		public String doInBackground(String... args)
		{
			String strResult = "";
			
			try
			{
				MultipartEntity params = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );
				params.addPart( "tipe", new StringBody( "5" ) );
				strResult = apiClient.postForm( "?cmd=eaplskbnmghfs",params );
			}
			catch ( Exception e ) 
			{
			}
			
			return strResult;
		}
		
		@Override
		public void onPreExecute()
		{
		}
		
		@Override
		public void onPostExecute(String data)
		{
			try
			{
				categoryIdsType5 = null;
				categoryNamesType5 = null;
				JSONObject json = new JSONObject( data );
				
				if ( json.has( "data_category" ) )
				{
					JSONArray jsonArray = json.getJSONArray( "data_category" );
					
					if ( jsonArray.length() != 0 )
					{
						categoryIdsType5 = new String[jsonArray.length()];
						categoryNamesType5 = new String[jsonArray.length()];
						
						for ( int a=0; a < jsonArray.length(); a++ )
						{
							String id = jsonArray.getJSONObject( a ).getString( "id_category_merchant" );
							String name = jsonArray.getJSONObject( a ).getString( "name" );
							categoryIdsType5[a] = id.trim();
							categoryNamesType5[a] = name.trim();
						}
					}
				}
			}
			catch ( Exception e ) 
			{
			}
		}
	}

	/**
	 * Uploads the validated form and, on success, hands the new merchant's id and token to
	 * SignUpMenu. The activity fields are read on the background thread when doInBackground runs,
	 * while the loading overlay covers the screen.
	 */
	@SuppressLint("StaticFieldLeak")
	public class MerchantSubmitTask extends AsyncTask<String, String, String>
	{
		@Override
		public String doInBackground(String... args)
		{
			String strResult = "";
			
			try
			{
				MultipartEntity params = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				// The 250x150 banner, not the square, is sent as a JPEG at quality 90.
				photoBitmap.compress( Bitmap.CompressFormat.JPEG, 90, stream );
				byte[] byteArray = stream.toByteArray();
				
				// Text parts carry the already cleaned values; the category part is the "|"-joined
				// id list.
				params.addPart( "password", new StringBody( password ) );
				params.addPart( "tipe", new StringBody( merchantType ) );
				params.addPart( "kategori", new StringBody( categoryIds ) );
				params.addPart( "name", new StringBody( name ) );
				params.addPart( "phone", new StringBody( phone ) );
				params.addPart( "address", new StringBody( address ) );
				params.addPart( "latitude", new StringBody( latitude ) );
				params.addPart( "longitude", new StringBody( longitude ) );
				params.addPart( "foto_merchant", new ByteArrayBody( byteArray, "Foto Merchant.JPG" ) );
				// Hour parts are numbered by day, 1 Monday to 7 Sunday, with a for opening and b
				// for closing, each an HHMM integer such as 800.
				params.addPart( "tp1a", new StringBody( String.valueOf( openMonday ) ) );
				params.addPart( "tp1b", new StringBody( String.valueOf( closeMonday ) ) );
				params.addPart( "tp2a", new StringBody( String.valueOf( openTuesday ) ) );
				params.addPart( "tp2b", new StringBody( String.valueOf( closeTuesday ) ) );
				params.addPart( "tp3a", new StringBody( String.valueOf( openWednesday ) ) );
				params.addPart( "tp3b", new StringBody( String.valueOf( closeWednesday ) ) );
				params.addPart( "tp4a", new StringBody( String.valueOf( openThursday ) ) );
				params.addPart( "tp4b", new StringBody( String.valueOf( closeThursday ) ) );
				params.addPart( "tp5a", new StringBody( String.valueOf( openFriday ) ) );
				params.addPart( "tp5b", new StringBody( String.valueOf( closeFriday ) ) );
				params.addPart( "tp6a", new StringBody( String.valueOf( openSaturday ) ) );
				params.addPart( "tp6b", new StringBody( String.valueOf( closeSaturday ) ) );
				params.addPart( "tp7a", new StringBody( String.valueOf( openSunday ) ) );
				params.addPart( "tp7b", new StringBody( String.valueOf( closeSunday ) ) );
				
				// Any failure while building or sending the form returns the empty string.
				strResult = apiClient.postForm( "?cmd=dlamcvbfghrty",params );
			}
			catch ( Exception e ) 
			{
			}
			
			return strResult;
		}
		
		@Override
		public void onPreExecute()
		{
			loadingDialog.setVisibility( View.VISIBLE );
		}
		
		@Override
		public void onPostExecute(String data)
		{
			try
			{
				// Hidden before parsing, so an empty or malformed reply, which throws below, still
				// removes the overlay.
				loadingDialog.setVisibility( View.GONE );
				JSONObject json = new JSONObject( data );
				
				if ( json.has( "res_code" ) )
				{
					// res_code is read as a string and parsed; codes other than 0 and 1 do nothing
					// beyond hiding the overlay.
					int code = Integer.parseInt( json.getString( "res_code" ) );
					
					switch ( code )
					{
						case 0:
						{
							// Code 0 shows the server's message and keeps the form filled for
							// another try.
							Toast.makeText( SignUp.this, json.getString( "res_message" ), Toast.LENGTH_LONG ).show();
							break;
						}
						
						case 1:
						{
							Intent intent = new Intent( SignUp.this, SignUpMenu.class );
							String id = json.getString( "id_merchant" );
							String token = json.getString( "token" );
							intent.putExtra( "id_merchant", id );
							intent.putExtra( "token", token );
							intent.putExtra( "tipe", merchantType );
							startActivity( intent );
							// finishAffinity closes this activity and those below it in the task,
							// so pressing back from SignUpMenu does not return here.
							finishAffinity();
							break;
						}
					}
				}
			}
			catch ( Exception e ) 
			{
			}
		}
	}
	
	/**
	 * Routes results by request code: 1 comes from the location screen and 3 from the image
	 * picker.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		// A cancelled picker or location screen changes nothing.
		if ( resultCode == RESULT_OK )
		{
			if ( data != null )
			{
				switch ( requestCode )
				{
					case 1:
					{
						try
						{
							// Missing extras default to 0.0, which becomes "0" and fails the
							// submit check. Worked: 106.75 becomes 106750000; the int cast
							// truncates toward zero.
							double dLatitude = data.getDoubleExtra( "latitude", 0.0 );
							double dLongitude = data.getDoubleExtra( "longitude", 0.0 );
							// coordinates are sent as integer micro-degrees
							latitude = String.valueOf( (int) ( dLatitude * 1E6 ) );
							longitude = String.valueOf( (int) ( dLongitude * 1E6 ) );
							// Shown with six decimals; Locale.CANADA fixes "." as the decimal
							// separator whatever the device locale.
							etLocation.setText( String.format( Locale.CANADA, "%.6f", dLatitude ) + " , " + String.format( Locale.CANADA, "%.6f", dLongitude ) );
						}
						catch ( Exception e ) 
						{
						}
						break;
					}

					case 3:
					{
						try
						{
							Uri imageUri = data.getData();
							InputStream is = getContentResolver().openInputStream( imageUri );
							// A picture that cannot be decoded yields null, so setPhoto throws
							// before changing anything and the current photo stays.
							Bitmap bit = BitmapFactory.decodeStream( is );
							// The stream is closed before setPhoto, which recycles the decoded
							// bitmap once it is scaled.
							is.close();
							setPhoto(bit);
						}
						catch ( Exception e )
						{
						}

						break;
					}
				}
			}
		}
	}
}
