/*
 * Shows the signed-in user's profile as cached by AppSession and lets the user replace the profile
 * photo. onCreate wires up the title bar and the photo tap, then calls helper.loadUserProfile,
 * which calls back into onProfileLoaded and refreshViews. onResume repeats the refresh, so values
 * saved by ProfileEditFormActivity show on return. A camera or gallery result is decoded into the
 * shared photo field and shown at once. UploadPhotoTask then posts it as a multipart JPEG and
 * stores the image URL the server returns; onDestroy cancels an unfinished upload.
 */
package ralvilin.popup.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ImageDownloader;
import ralvilin.popup.function.PopupBaseActivity;
import ralvilin.popup.function.TextListAdapter;
import ralvilin.popup.function.TitleBarView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends PopupBaseActivity 
				implements AppSession.ProfileCallback {
	
	/**
	 * Obtained from AppSession.getInstance in onCreate; supplies bundleId, uuid, the loading
	 * indicator and server-action handling to the upload task.
	 */
	private AppSession helper;
	/**
	 * Set to this in onCreate and used by the inner task and listeners as their Context, so
	 * nothing here may run before onCreate.
	 */
	Context context;
	/**
	 * Built on the first tap of the photo and reused on later taps, so its list and listener are
	 * set up only once.
	 */
	Dialog pickerDialog;
	/**
	 * Non-null only after onCreate has inflated the layout; onResume uses it as the sign that the
	 * views exist.
	 */
	private View rootView;
	private ImageDownloader imageLoader;
	
	/**
	 * The two request codes tell this activity's picker results apart in onActivityResult; any
	 * other code is passed to the superclass.
	 */
	private final int pickRequestCode = 1887;
	private final int captureRequestCode = 1888;
	
	/**
	 * Most recently chosen bitmap, replaced and recycled in onActivityResult and read on the
	 * background thread by UploadPhotoTask.
	 */
	private Bitmap photo;
	
	/**
	 * Scales so the longer side is 1280 px and the aspect ratio is kept, e.g. 4000x3000 gives
	 * ratio 1.33 and 1280x960, and 3000x4000 gives ratio 0.75 and 960x1280. A square image takes
	 * the else branch and becomes 1280x1280; smaller images are enlarged the same way.
	 */
	public static Bitmap scaleBitmap(Bitmap src) {
		final float MAX_SIZE = 1280;
		int width, height;
		
		float ratio = (float)src.getWidth()/(float)src.getHeight();
		// landscape images are limited by width, portrait images by height
		if (ratio > 1) {
			width = (int)MAX_SIZE;
			height = (int)(width/ratio);
		} else {
			height = (int)MAX_SIZE;
			width = (int)(height*ratio);
		}
		
		
		// The filter flag makes the scaling smooth the pixels rather than pick the nearest ones.
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
	
	/**
	 * Fills the views only from values cached in AppSession, with no network call. A null, empty
	 * or literal "null" gender, phone or age is shown as "-". Gender codes "m" and "f" map to
	 * localized strings, and any other code is shown as is. For the name, a literal "null" first
	 * name is dropped: "Ann" and "Lee" give "Ann Lee", while an empty first name gives just "Lee".
	 */
	private void refreshViews() {
		
		String email = AppSession.getUserEmail(context);
		((TextView)findViewById(R.id.email_text_view)).setText(email);
		
		String gender = AppSession.getUserGender(context);
		if (gender == null || gender.equals("null") || gender.equals("")) gender = "-";
		if (gender.equals("m")) {
			((TextView)findViewById(R.id.gender_text_view)).setText(R.string.Male);
		} else if (gender.equals("f")) {
			((TextView)findViewById(R.id.gender_text_view)).setText(R.string.Female);
		} else ((TextView)findViewById(R.id.gender_text_view)).setText(gender);
		
		String firstName = AppSession.getUserFirstName(context);
		if (firstName.equals("null")) firstName = "";
		String lastName = AppSession.getUserLastName(context);
		String name = lastName;
		if (firstName.length() != 0) name = firstName + " " + lastName;
		((TextView)findViewById(R.id.profile_name)).setText(name);
		
		String mobile = AppSession.getUserPhone(context);
		if (mobile == null || mobile.equals("null") || mobile.equals("")) mobile = "-";
		((TextView)findViewById(R.id.mobile_text_view)).setText(mobile);
		
		String age = AppSession.getUserAge(context);
		if (age == null || age.equals("null") || age.equals("")) age = "-";
		((TextView)findViewById(R.id.age_text_view)).setText(age);
		
		// display user's profile image
		String profileImage = AppSession.getUserProfileImageUrl(context);
		imageLoader.display(profileImage, ((ImageView)findViewById(R.id.profileImageView)));
	}
	
	/**
	 * Raw AsyncTask whose background result is the response body as a String, or null on any
	 * failure.
	 */
	private final class UploadPhotoTask extends AsyncTask {
		
		private String sendPhotoRequest() {
			String responseBody = null;
			
			try {
				HttpParams params = new BasicHttpParams();
				// The connection timeout is read from the "apiTimeout" preference in milliseconds
				// and defaults to 30 seconds.
				int timeout = AppSession.getIntPref(context, "apiTimeout", 30000);
				HttpConnectionParams.setConnectionTimeout(params, timeout);
				HttpClient client = new DefaultHttpClient(params);
				// The base URL comes from the DYNAMIC_URL preference, with a fixed fallback, and
				// the command is passed as a query parameter.
				String serverUrl = AppSession.getStringPref(context, 
														"DYNAMIC_URL", "https://m.server.example");
				HttpPost request = new HttpPost(serverUrl+"/api?cmd=UploadUserImage");
				
				MultipartEntity postBody = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);            
				postBody.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
				
				postBody.addPart("appBundleID", new StringBody(helper.bundleId));
				postBody.addPart("UUID", new StringBody(helper.uuid));
				
				// With no photo the request still goes out, carrying only the locale and id parts.
				if (photo != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Sends a 1280 px scaled copy as JPEG at quality 90; photo itself keeps its
					// full size for display.
					scaleBitmap(photo).compress(Bitmap.CompressFormat.JPEG, 90, bos);
					byte[] data = bos.toByteArray();
					ByteArrayBody bab = new ByteArrayBody(data, "photo.jpg");
					postBody.addPart("Photo", bab);
				}
				
				request.setEntity(postBody);
				HttpResponse response = client.execute(request);

				// A null charset makes EntityUtils use the charset the response declares, or
				// ISO-8859-1 if it declares none.
				responseBody = EntityUtils.toString(response.getEntity(), (Charset) null);
				
			} catch (Exception e) { e.printStackTrace(); } 
			
			// Any exception, timeouts included, ends here as null; onPostExecute then hides the
			// loading indicator and shows "Network connection fail.".
			return responseBody;
		}
		
		@Override
		protected final Object doInBackground(Object... params) {
			return sendPhotoRequest();
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			String responseBody = (String) result;
			if (!isCancelled()) {
				
				// Balances the showLoading in uploadPhoto; it runs for success, bad JSON and
				// network failure alike.
				helper.hideLoading(context);
				if (responseBody != null) {
					try {
						JSONObject json = new JSONObject(responseBody);
						if (json.has("result")) {
							int resultVal = json.getInt("result");
							// Every response that has a result field is passed to
							// handleServerAction before its value is checked.
							helper.handleServerAction(context, context, json);
							
							// Only result 1 with an imageURL updates the stored URL; refreshViews
							// then displays that URL in place of the local bitmap.
							if (resultVal == 1) {
								if (json.has("imageURL")) {
									AppSession.setUserProfileImage(context, json.getString("imageURL"));
								}
							}
						}
					} catch (JSONException e) { e.printStackTrace(); }
				} else {
					AppSession.createAlertDialog(context, "Alert", "Network connection fail.").show();
				}
			}
		}
	}
	/**
	 * Keeps uploads to one at a time: a new request while this task is pending or running is
	 * ignored.
	 */
	private UploadPhotoTask uploadTask = null;
	/**
	 * Checks the network first; if it is down, the user gets a non-cancelable dialog whose retry
	 * calls this method again, checking the network again.
	 */
	final void uploadPhoto() {
		
		if (AppSession.isNetworkAvailable(context)) {
			if (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				helper.showLoading(context);
				uploadTask = new UploadPhotoTask();
				// On API 11 and up a fresh cached pool is used, so the upload does not wait behind
				// other AsyncTasks on the default serial executor.
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					uploadTask.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					uploadTask.execute();
				}
			}
		} else {
			AlertDialog.Builder dialog = AppSession.createDialogBuilder(context);
			dialog.setTitle("Alert");
			dialog.setMessage("Network connection fail.");
			dialog.setIcon(android.R.drawable.ic_dialog_alert); 
			dialog.setCancelable(false);
			dialog.setPositiveButton("retry",  new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					uploadPhoto();
				}
			});
		    dialog.setNegativeButton("close", new DialogInterface.OnClickListener(){
		    	@Override
		        public void onClick(DialogInterface dialog, int which) { 
		    		dialog.cancel();
		        }
		    });
		    dialog.show();
		}
	}
	
	/**
	 * The item order fixes the positions the click listener switches on: 0 camera, 1 gallery, 2
	 * cancel.
	 */
	private void showPhotoSourceDialog() {
		if (pickerDialog == null) {
			pickerDialog = new Dialog(this);
			pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			View rootDialogView = View.inflate(this, R.layout.custom_alert_listview, null);
			ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AppSession.percentOfScreen(152, this));
			ListView listView = ((ListView)rootDialogView.findViewById(R.id.ListView1));
			
			ArrayList<String> items = new ArrayList<String>();
			items.add(AppSession.getStringRes(this, R.string.take_photo));
			items.add(AppSession.getStringRes(this, R.string.choose_from_library));
			items.add(AppSession.getStringRes(this, R.string.cancel));
			listView.setAdapter(new TextListAdapter(this, items));
			
			pickerDialog.setContentView(rootDialogView, rootParam);
			pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0: // Camera
						takePhoto();
						break;
						
					case 1: // Gallery
						choosePhoto();
						break;
					}
					
					// Every item, cancel included, closes the dialog after its action has started.
					if (pickerDialog != null) pickerDialog.dismiss();
				}
			});
		}
		pickerDialog.show();
	}
	
	/**
	 * Static entry points that reach the private photo actions of a given activity instance.
	 */
	static void showPhotoPicker(ProfileEditActivity a) { a.showPhotoSourceDialog(); }
	static void launchCamera(ProfileEditActivity a) { a.takePhoto(); }
	static void launchPicker(ProfileEditActivity a) { a.choosePhoto(); }
	
	private void takePhoto() {
		// No EXTRA_OUTPUT is given: the camera hands over a content URI in data.getData() or its
		// picture in the "data" extra.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), captureRequestCode);
	}
	
	private void choosePhoto() {
		// ACTION_GET_CONTENT with an image type, wrapped in a chooser, lets the user pick from any
		// app that supplies images.
		Intent pickImageIntent = new Intent();
		pickImageIntent.setType("image/*");
		pickImageIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(pickImageIntent, "Select Picture"), pickRequestCode);
	}
	
	/**
	 * Called by AppSession once loadUserProfile has stored the profile, so refreshViews reads the
	 * fresh values.
	 */
	@Override 
	public final void onProfileLoaded() {
		refreshViews();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri imageUri = null;
		Bitmap thumbnail = null;
		// Other results and foreign request codes go to the superclass.
		if (resultCode == RESULT_OK) {
			if (requestCode != captureRequestCode && requestCode != pickRequestCode) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				if (requestCode == captureRequestCode) {
					// The camera may return no intent; then both values stay null and nothing is
					// shown or uploaded.
					if (data != null) {
						imageUri = data.getData();
						thumbnail = data.getParcelableExtra("data");
					}
				} else if (requestCode == pickRequestCode) {
					
					// get image from gallery
					imageUri = data.getData();
				}
					
				// A content URI is preferred and decoded in full; the thumbnail extra is used only
				// when there is no URI.
				if (imageUri != null || thumbnail != null) {
					InputStream in;
					try {
						in = imageUri == null ? null : getContentResolver().openInputStream(imageUri);
						// The old bitmap is recycled before photo is replaced, so its memory is
						// freed before the new decode.
						if (photo != null) photo.recycle();
						photo = null;
						
						photo = in == null ? thumbnail : BitmapFactory.decodeStream(in);
						((ImageView)findViewById(R.id.profileImageView)).setImageBitmap(photo);
						// Decoding has already read the stream, so the upload can start before the
						// stream is closed.
						uploadPhoto();
						if (in != null) in.close();
					} catch (IOException e) { e.printStackTrace(); }
				}
			}
		} else super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * helper, context and imageLoader are set before loadUserProfile, because its callback reaches
	 * refreshViews, which needs all three.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.profile_edit_page,null);
        setContentView(rootView);
        
        helper = ralvilin.popup.function.AppSession.getInstance(this);
        context = this;
        imageLoader = new ImageDownloader(this);
        
        ((TitleBarView)findViewById(R.id.title_bar_view)).setLeftButtonOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        ((TitleBarView)findViewById(R.id.title_bar_view)).setRightButtonOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Opens the edit form; values it saves reach this screen through onResume.
        		Intent gotoEditForm = new Intent(context, ProfileEditFormActivity.class);
        		startActivity(gotoEditForm);
        	}
        });
        
        ((TextView)((TitleBarView)findViewById(R.id.title_bar_view)).getRightButton().findViewById(R.id.title_bar_right_btn_tv)).setText(R.string.Edit);
        
        findViewById(R.id.profileImage).setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showPhotoSourceDialog();
        	}
        });
        
        // call API to get current user profile data
        helper.loadUserProfile(this, this);
    }
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			// close current task
			uploadTask.cancel(true);
			uploadTask = null;
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the views are filled from the cache even
		// before the profile request returns.
		if (rootView != null) refreshViews();
	}
}
