/*
 * Screen for creating a listing or editing an existing one. It shows a form with name,
 * description, price, qualifications, a category picker, a location preview map and an optional
 * video, then posts everything as one multipart request. When the launching intent carries an "id"
 * extra, onCreate switches to edit mode and LoadServiceTask fetches that record and fills the
 * form. The shared serviceInfo object and the videoPath field hold the form state:
 * onActivityResult writes location and video into them, readServiceForm copies the text fields,
 * and CreateServiceTask or EditServiceTask read them on a background thread.
 * AppSession.isInitialized() decides throughout whether the Baidu map or the Google map is used,
 * and a successful save returns RESULT_OK and closes the screen.
 */
package ralvilin.popup.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ImageDownloader;
import ralvilin.popup.function.PopupBaseActivity;
import ralvilin.popup.function.SelectableTextListAdapter;
import ralvilin.popup.function.TitleBarView;
import ralvilin.popup.function.YoutubeLinkResolver;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand the Google map back
 * through onMapReady.
 */
public class AddPopActivity extends PopupBaseActivity implements
		OnMapReadyCallback {
	private LinearLayout formLayout;
	Context context;
	/**
	 * At most one task of each kind runs at a time: createService, editService and loadService
	 * start a new one only when the field is null or its task is FINISHED.
	 */
	CreateServiceTask createServiceTask = null;
	EditServiceTask editServiceTask = null;
	SelectableTextListAdapter categoryAdapter;
	Dialog categoryDialog;
	AlertDialog actionDialog;
	AppSession appUtils;
	YoutubeLinkResolver youtubeLinkResolver;

	ServiceInfo serviceInfo;
	/**
	 * Absolute path of a locally picked video; while it is non-null, its bytes are uploaded with
	 * the next create or edit request.
	 */
	String videoPath = null;
	private ImageDownloader imageLoader;
	/**
	 * Maps category name to id, filled from the stored "categories" JSON. categoryNamesById is the
	 * reverse map, and categoryNames keeps the list order shown in the dialog, so an index in
	 * categoryNames is also the adapter's row index.
	 */
	ContentValues categoryIdsByName;
	private ContentValues categoryNamesById;
	private ArrayList categoryNames;
	private View.OnClickListener videoClickListener = new VideoCellClickListener(
			this);
	/**
	 * Request code for the video result handled in onActivityResult; location results come back
	 * under request code 1.
	 */
	int videoRequestCode = 123;
	private LoadServiceTask loadServiceTask = null;

	/**
	 * The Google map moves with defaultZoom, the Baidu map with detailZoom.
	 */
	private float defaultZoom = 17;
	private float detailZoom = 18.8f;
	private MapView mapView;
	private BaiduMap baiduMap;
	private GoogleMap googleMap;
	
	/**
	 * Builds a background with two looks: d for pressed or focused, d2 for every other state. Each
	 * has a stroke of width AppSession.percentOfScreen(1, context) and the given corner radius; a
	 * null fill colour leaves that look unfilled, so only its border is drawn.
	 */
	private StateListDrawable createButtonBackground(String pressedColor,
			String normalColor, String pressedStorkeColor,
			String normalStorkeColor, float cornerRadius) {
		StateListDrawable res = new StateListDrawable();
		GradientDrawable d = new GradientDrawable();
		GradientDrawable d2 = new GradientDrawable();

		d.setStroke(AppSession.percentOfScreen(1, context),
				Color.parseColor(pressedStorkeColor));
		d2.setStroke(AppSession.percentOfScreen(1, context),
				Color.parseColor(normalStorkeColor));
		d.setCornerRadius(cornerRadius);
		d2.setCornerRadius(cornerRadius);
		if (pressedColor != null) {
			d.setColor(Color.parseColor(pressedColor));
		}

		// StateListDrawable uses the first entry whose states match, so the specific states must
		// go in before the catch-all entry.
		res.addState(new int[] { android.R.attr.state_pressed }, d);
		res.addState(new int[] { android.R.attr.state_focused }, d);
		if (normalColor != null) {
			d2.setColor(Color.parseColor(normalColor));
		}
		// The empty state set matches every state, so it has to be added last; added first, it
		// would hide the pressed and focused look.
		res.addState(new int[] {}, d2);
		return res;

	}

	/**
	 * Points the preview map at serviceInfo's location; both branches make the map container
	 * visible.
	 */
	private void updateMapLocation() {
		if (AppSession.isInitialized()) {
			findViewById(R.id.mapContainer).setVisibility(View.VISIBLE);
			MapStatusUpdate s;
			// A positive bdLongitude means the location picker returned a Baidu pair, which is
			// used as is; otherwise the plain latitude and longitude go through
			// AppSession.convertToBaidu first.
			if (serviceInfo.bdLongitude > 0) {
				s = MapStatusUpdateFactory.newLatLngZoom(new LatLng(
						serviceInfo.bdLatitude, serviceInfo.bdLongitude),
						detailZoom);
			}

			else {
				s =
						MapStatusUpdateFactory
								.newLatLngZoom(
										AppSession.convertToBaidu(
												serviceInfo.latitude,
												serviceInfo.longitude),
										detailZoom);
			}
			// baiduMap is assigned in onCreate only under the same isInitialized() check, so this
			// call relies on that answer not changing while the screen is open.
			baiduMap.setMapStatus(s);
		} else {
			findViewById(R.id.mapContainer).setVisibility(View.VISIBLE);
			com.google.android.gms.maps.model.LatLng pos = new com.google.android.gms.maps.model.LatLng(
					serviceInfo.latitude, serviceInfo.longitude);
			// before onMapReady there is no map: onMapReady moves it then
			if (googleMap != null) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos,
						defaultZoom));
			}
		}

	}

	/**
	 * Offers "Delete Video" only when a video exists, either a server video id or a local path.
	 * VideoOptionClickListener receives the chosen entry's position in this two- or three-item
	 * list.
	 */
	void showVideoOptionsDialog() {
		actionDialog = null;
		String[] options = serviceInfo.videoId == null && videoPath == null ? new String[] {
				"Take Video", "Choose From Gallery" }
				: new String[] { "Take Video", "Choose From Gallery",
						"Delete Video" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, options);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter, new VideoOptionClickListener(this));
		actionDialog = builder.create();
		actionDialog.show();
	}

	/**
	 * Starts the create request in the background and shows the loading indicator, which
	 * CreateServiceTask.onPostExecute hides. A call made while an earlier task is still pending or
	 * running is dropped without notice.
	 */
	void createService(ServiceInfo info) {
		if (AppSession.isNetworkAvailable(context)) {
			if (createServiceTask == null
					|| createServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
				AppSession.showLoading(context);
				createServiceTask = new CreateServiceTask();
				// From Honeycomb on, AsyncTask.execute runs tasks one after another on a shared
				// serial executor. A fresh cached pool lets this request run without waiting
				// behind other tasks.
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					createServiceTask.executeOnExecutor(
							Executors.newCachedThreadPool(),
							new ServiceInfo[] { info });
				} else {
					createServiceTask.execute(new ServiceInfo[] { info });
				}
			}
		} else {
			// When offline, shows a dialog that back and outside touches cannot dismiss. Retry
			// hands the same info to RetryCreateServiceListener, and close goes to
			// AddPopEmptyDialogListener.
			AlertDialog.Builder builder = AppSession
					.createDialogBuilder(context);
			builder.setTitle("Alert");
			builder.setMessage("Network connection fail.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton("retry", new RetryCreateServiceListener(
					this, info));
			builder.setNegativeButton("close", new AddPopEmptyDialogListener(
					this));
			builder.show();
		}
	}

	/**
	 * Fetches the record for serviceId with the same single-task guard, loading indicator and
	 * offline dialog as createService; here close is handled by DismissListener.
	 */
	void loadService(String serviceId) {
		if (AppSession.isNetworkAvailable(context)) {
			if (loadServiceTask == null
					|| loadServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
				AppSession.showLoading(context);
				loadServiceTask = new LoadServiceTask();
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					loadServiceTask.executeOnExecutor(
							Executors.newCachedThreadPool(),
							new String[] { serviceId });
				} else {
					loadServiceTask.execute(new String[] { serviceId });
				}
			}
		} else {
			AlertDialog.Builder builder = AppSession
					.createDialogBuilder(context);
			builder.setTitle("Alert");
			builder.setMessage("Network connection fail.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton("retry", new RetryLoadServiceListener(
					this, serviceId));
			builder.setNegativeButton("close", new DismissListener(this));
			builder.show();
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and returns everything as one array; a
	 * 2500-byte file is read as 1024, 1024 and 452 bytes. The whole content is held in memory, and
	 * the caller keeps the stream and closes it.
	 */
	public static byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int readLen;
		while ((readLen = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, readLen);
		}
		return outputStream.toByteArray();
	}

	/**
	 * Same guard, executor choice and offline dialog as createService, running EditServiceTask;
	 * close goes to CancelClickListener.
	 */
	void editService(ServiceInfo info) {
		if (AppSession.isNetworkAvailable(context)) {
			if (editServiceTask == null
					|| editServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
				AppSession.showLoading(context);
				editServiceTask = new EditServiceTask();
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					editServiceTask.executeOnExecutor(
							Executors.newCachedThreadPool(),
							new ServiceInfo[] { info });
				} else {
					editServiceTask.execute(new ServiceInfo[] { info });
				}
			}
		} else {
			AlertDialog.Builder builder = AppSession
					.createDialogBuilder(context);
			builder.setTitle("Alert");
			builder.setMessage("Network connection fail.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton("retry", new RetryEditServiceListener(
					this, info));
			builder.setNegativeButton("close", new CancelClickListener(
					this));
			builder.show();
		}
	}

	/**
	 * Copies the four text fields into serviceInfo. Category, location and video are not read
	 * here; they are set by their own pickers and results.
	 */
	void readServiceForm() {
		serviceInfo.serviceName = ((EditText) findViewById(R.id.serviceNameEditText))
				.getText().toString();
		serviceInfo.description = ((EditText) findViewById(R.id.serviceDescriptionEditText))
				.getText().toString();
		serviceInfo.price = ((EditText) findViewById(R.id.priceEditText))
				.getText().toString();
		serviceInfo.qualifications = ((EditText) findViewById(R.id.qualificationsEditText))
				.getText().toString();
	}

	/**
	 * With the path gone, the next upload sends no video file.
	 */
	void clearVideoPath() {
		videoPath = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the location result. Latitude and longitude are always replaced, while the
		// Baidu pair is replaced only when its extras are present, so earlier bd values otherwise
		// stay.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// A missing key reads as 0.0, which onMapReady treats as no location.
					double lat = bundle.getDouble("latitude");
					double lng = bundle.getDouble("longitude");
					if (bundle.containsKey("bdLatitude")) {
						serviceInfo.bdLatitude = bundle.getDouble("bdLatitude");
					}
					if (bundle.containsKey("bdLongitude")) {
						serviceInfo.bdLongitude = bundle
								.getDouble("bdLongitude");

					}
					// Stored exactly as picked; the label below rounds each value to three
					// decimals, so 22.28456 and 114.15769 show as "22.285, 114.158".
					serviceInfo.latitude = lat;
					serviceInfo.longitude = lng;
					((TextView) findViewById(R.id.locationTextView))
							.setText(String.format("%.3f", lat) + ", " + String.format("%.3f", lng));

					updateMapLocation();
				}
			}
		} else if (requestCode == videoRequestCode) {
			// Any result other than cancelled is accepted, as long as an intent came back.
			if (resultCode != RESULT_CANCELED) {
				if (requestCode == videoRequestCode) {
					if (data != null) {

						Uri selectedMediaUri = data.getData();
						// getRealPathFromUri may give null; in that case the form keeps its
						// previous video.
						String filePath = AppSession.getRealPathFromUri(context,
								selectedMediaUri);
						if (filePath != null) {
							// A new local video replaces a server one: videoId is cleared, so the
							// next upload sends ytvideoID as "NULL" together with the file.
							videoPath = filePath;
							serviceInfo.videoId = null;
							Bitmap bmp = ThumbnailUtils.createVideoThumbnail(
									filePath, MediaStore.Video.Thumbnails.MINI_KIND);
							// The play button's tag carries the local file path here; a loaded
							// server video tags it with "ytvideoID." plus its id instead.
							findViewById(R.id.userInfoVideoPlay).setTag(
									filePath);
							((ImageView) findViewById(R.id.userInfoVideoImageView))
									.setImageBitmap(bmp);
							findViewById(R.id.userInfoVideo).setVisibility(
									View.VISIBLE);
							findViewById(R.id.videoCellCover).setVisibility(
									View.VISIBLE);
						}

					}
				}
			}
		}
	}

	/**
	 * Order: layout, optional "id" extra for edit mode, map setup, form styling, category dialog
	 * and, last, loading an existing record.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must match the map used below: the Baidu layout holds bmapView, the other
		// holds the map fragment.
		if (AppSession.isInitialized()) {
			setContentView(View.inflate(this, R.layout.add_pops_baidu, null));
		} else {
			setContentView(View.inflate(this, R.layout.add_pops, null));
		}

		this.appUtils = AppSession.getInstance(this);
		this.imageLoader = new ImageDownloader(this);

		context = this;
		serviceInfo = new ServiceInfo();
		Intent _intent = getIntent();
		if (_intent != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("id")) {
			serviceInfo.serviceId = getIntent().getExtras().getString("id");
		}

		if (AppSession.isInitialized()) {
			mapView = (MapView) findViewById(R.id.bmapView);
			baiduMap = mapView.getMap();
			// All gestures and the compass are turned off, so the map only previews the chosen
			// point.
			baiduMap.getUiSettings().setAllGesturesEnabled(false);
			UiSettings settings = baiduMap.getUiSettings();
			settings.setAllGesturesEnabled(false);
			settings.setCompassEnabled(false);
		} else {
			// *************** Google Map
			// Initializing map
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			// The Google map arrives later in onMapReady; until then googleMap stays null and
			// updateMapLocation skips the camera move.
			mapFragment.getMapAsync(AddPopActivity.this);
		}
		findViewById(R.id.videoCell).setOnClickListener(videoClickListener);
		findViewById(R.id.userInfoVideoPlay).setOnClickListener(
				videoClickListener);
		formLayout = ((LinearLayout) findViewById(R.id.form_linear_layout));

		if (serviceInfo.serviceId != null) {
			((TitleBarView) findViewById(R.id.title_bar_view)).setTitle(R.string.Edit_Pop);
		}

		findViewById(R.id.selectLocation).setOnClickListener(
				new SelectLocationClickListener(this));
		findViewById(R.id.submit_btn).setOnClickListener(
				new SubmitPopClickListener(this));
		// Styles each direct child of the form. For the map and video cells, the RelativeLayout
		// gets only 1 dp padding, and the styled background goes on its inner location label or
		// add-video button; the submit button keeps its own look.
		for (int i = 0; formLayout.getChildCount() > i; i++) {
			View view = formLayout.getChildAt(i);
			if (view instanceof RelativeLayout
					&& view.getId() == R.id.mapCell) {
				int q = AppSession.dpToPixels(1, context);
				view.setPadding(q, q, q, q);
				view = view.findViewById(R.id.locationTextView);
			}else if(view instanceof RelativeLayout
					&& view.getId() == R.id.videoCell){
						int q = AppSession.dpToPixels(1, context);
						view.setPadding(q, q, q, q);
						view = view.findViewById(R.id.addVideoBtn);
					}
			if (view.getId() != R.id.submit_btn) {
				int p = AppSession.dpToPixels(10, context);
				// Views laid out exactly 40 dp tall get horizontal padding only; every other view
				// gets 10 dp on all sides.
				if (view.getLayoutParams().height == AppSession
						.dpToPixels(40, context)) {
					view.setPadding(p, 0, p, 0);
				} else {
					view.setPadding(p, p, p, p);
				}
				// setBackground exists from Jelly Bean on; older releases use
				// setBackgroundDrawable.
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
					// White fill in both states. The border is #00bcf2 when pressed or focused and
					// #E6E6E6 otherwise, and the 5 dp corner radius is converted to pixels.
					view.setBackground(createButtonBackground("#FFFFFF",
							"#FFFFFF", "#00bcf2", "#E6E6E6", TypedValue
									.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
											getResources().getDisplayMetrics())));
				} else {
					view.setBackgroundDrawable(createButtonBackground("#FFFFFF",
							"#FFFFFF", "#00bcf2", "#E6E6E6", TypedValue
									.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
											getResources().getDisplayMetrics())));
				}
			}
		}

		// The location button and the video cover get border-only backgrounds with square corners.
		View buttonView = findViewById(R.id.selectLocation);
		if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			buttonView.setBackground(createButtonBackground(null, null,
					"#00bcf2", "#E6E6E6", 0));
		} else {
			buttonView.setBackgroundDrawable(createButtonBackground(null, null,
					"#00bcf2", "#E6E6E6", 0));
		}
		buttonView = findViewById(R.id.videoCellCover);

		if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			buttonView.setBackground(createButtonBackground(null, null,
					"#00bcf2", "#E6E6E6", 0));
		} else {
			buttonView.setBackgroundDrawable(createButtonBackground(null, null,
					"#00bcf2", "#E6E6E6", 0));
		}

		// ************ Category
		String categories = AppSession.getStringPref(context,
				"categories", null);
		// All three collections are created before parsing, so they exist even when the stored
		// list cannot be parsed.
		categoryIdsByName = new ContentValues();
		categoryNamesById = new ContentValues();
		categoryNames = new ArrayList();
		try {
			// If the stored text is not a JSON array of objects with "name" and "id", the catch
			// below skips the rest: no dialog is built and the category label gets no click
			// listener.
			JSONArray categoryArray = new JSONArray(categories);
			for (int i = 0; categoryArray.length() > i; i++) {
				JSONObject categoryObj = categoryArray.getJSONObject(i);
				// ContentValues.put replaces an existing key, so a repeated name keeps the last id
				// while categoryNames lists it twice.
				categoryIdsByName.put(categoryObj.getString("name"),
						categoryObj.getString("id"));
				categoryNamesById.put(categoryObj.getString("id"),
						categoryObj.getString("name"));
				categoryNames.add(categoryObj.getString("name"));
			}
			categoryDialog = new Dialog(this);
			categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View categoryDialogView = View.inflate(this,
					R.layout.custom_alert_listview, null);
			ListView categoryListView = (ListView) categoryDialogView
					.findViewById(R.id.ListView1);
			// The list may use the screen height minus percentOfScreen(40). That space is counted
			// in rows of percentOfScreen(51) each, and the row count never exceeds the number of
			// categories.
			int maxHeight = ((AppSession.getScreenHeight(context) - AppSession
					.percentOfScreen(40, context)));
			int itemHeight = AppSession.percentOfScreen(51, context);
			int maxItem = maxHeight / itemHeight;
			if (categoryNames.size() <= maxItem) {
				maxItem = categoryNames.size();
			}
			// The height is rows times 51 units, minus one, converted through percentOfScreen. For
			// example, 3 categories give 3 + 150 = 153, then percentOfScreen(152, this).
			maxHeight = maxItem + (maxItem * 50);
			maxHeight = AppSession.percentOfScreen(maxHeight - 1, this);
			ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
			// Adapter row positions equal positions in categoryNames, which LoadServiceTask relies
			// on to mark the saved category.
			categoryAdapter = new SelectableTextListAdapter(this, categoryNames);
			categoryListView.setAdapter(categoryAdapter);
			categoryDialog.setContentView(categoryDialogView,
					dialogLayoutParams);
			categoryDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			categoryListView
					.setOnItemClickListener(new CategoryItemClickListener(this));
			findViewById(R.id.categoryTextView).setOnClickListener(
					new ShowDialogClickListener(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Started last because LoadServiceTask.onPostExecute reads categoryNamesById,
		// categoryNames and categoryAdapter, which are only ready after the block above.
		if (serviceInfo.serviceId != null) {
			loadService(serviceInfo.serviceId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a running edit task is cancelled here. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so it no longer touches the destroyed screen.
		if (editServiceTask != null
				&& editServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
			editServiceTask.cancel(true);
			editServiceTask = null;
		}
	}

	/**
	 * Keeps the map for later updateMapLocation calls and moves the camera now only when a
	 * location is already known. A zero latitude or longitude counts as none, and the camera then
	 * stays at its default.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		googleMap.getUiSettings().setAllGesturesEnabled(false);
		googleMap.setIndoorEnabled(false);
		if (serviceInfo.latitude == 0 || serviceInfo.longitude == 0) {

		} else {
			updateMapLocation();
		}
	}

	/**
	 * doInBackground posts the form and returns the response text or null; onPostExecute then acts
	 * on the server's "result" field.
	 */
	private final class CreateServiceTask extends AsyncTask {

		@Override
		protected final void onPostExecute(Object result) {
			String returnData = (String) result;
			if (!isCancelled()) {
				AppSession.hideLoading(context);
				// A null body means the request failed or threw; only the loader is hidden, and
				// the form stays as it is.
				if (returnData != null) {
					try {
						JSONObject json = new JSONObject(returnData);
						if (json.has("result")) {
							// A result of 1 means saved: the caller gets RESULT_OK with an empty
							// intent and the screen closes. Any other value goes to
							// appUtils.handleServerAction. A reply without "result", or one that
							// is not JSON, changes nothing.
							if (json.getInt("result") == 1) {
								Intent intent = new Intent();
								setResult(Activity.RESULT_OK, intent);
								AddPopActivity.this.finish();
							} else {
								appUtils.handleServerAction(context, context, json);
							}

						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// createService passes a ServiceInfo[] into the Object... parameter, and AsyncTask
			// hands that same array here, so the cast holds.
			return sendCreateRequest((ServiceInfo[]) params);
		}

		private String sendCreateRequest(ServiceInfo... params) {
			String result = null;
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Only the connection timeout is set, in milliseconds, from the "apiTimeout"
				// preference; it is 30000 if unset.
				HttpConnectionParams
						.setConnectionTimeout(
								httpParams,
								AppSession
										.getIntPref(
												context,
												"apiTimeout",
												30000));
				HttpClient client = new DefaultHttpClient(httpParams);
				// The base address comes from the "DYNAMIC_URL" preference, with a built-in
				// default, and the command travels in the query string.
				HttpPost request = new HttpPost(
						AppSession.getStringPref(context,
								"DYNAMIC_URL",
								"https://m.service-host.example")
								+ "/api?cmd=CreateService");
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// Free-text fields are sent as UTF-8; the others use StringBody's default charset.
				entity.addPart("locale", new StringBody(AppSession
						.getLanguage2(context)));
				entity.addPart("appBundleID", new StringBody(appUtils.bundleId));
				entity.addPart("UUID", new StringBody(appUtils.uuid));
				entity.addPart("serviceName", new StringBody(
						params[0].serviceName, Charset.forName("UTF-8")));
				entity.addPart("categoryID", new StringBody(
						params[0].categoryId));
				entity.addPart("description", new StringBody(
						params[0].description, Charset.forName("UTF-8")));
				entity.addPart("price", new StringBody(params[0].price, Charset.forName("UTF-8")));
				entity.addPart("qualifications", new StringBody(
						params[0].qualifications, Charset.forName("UTF-8")));
				// Boxed Doubles print in Java's default form, so an unpicked location goes out as
				// "0.0".
				entity.addPart("lat", new StringBody(params[0].latitude
						.toString()));
				entity.addPart("lng", new StringBody(params[0].longitude
						.toString()));
				// The server is told there is no video by the literal text "NULL".
				if (params[0].videoId == null) {
					entity.addPart("ytvideoID", new StringBody("NULL"));
				} else {
					entity.addPart("ytvideoID", new StringBody(
							params[0].videoId));
				}
				// videoPath is an activity field read on this worker thread. The file is loaded
				// fully into memory, and the stream is closed even if reading fails.
				if (videoPath != null) {
					FileInputStream inputStream = new FileInputStream(videoPath);
					try {
						entity.addPart("Video", new ByteArrayBody(readAllBytes(inputStream),
								"video.mp4"));
					} finally {
						inputStream.close();
					}
				}
				request.setEntity(entity);
				// A null charset lets EntityUtils use the one the response declares, or its own
				// default. Any exception along the way is printed, and the method returns null.
				result = EntityUtils.toString(client.execute(request).getEntity(),
						(Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Form state shared by the UI thread and the background tasks; zero coordinates mean no
	 * location has been chosen yet.
	 */
	final class ServiceInfo {
		public String serviceId;
		public String serviceName;
		public String categoryId = ""; // none picked: sent empty, and the server asks for one
		public String description;
		public String price;
		public String qualifications;
		public Double latitude = 0.0;
		public Double longitude = 0.0;
		/**
		 * Baidu coordinates, set only from the location picker's optional extras. Only the Baidu
		 * branch of updateMapLocation uses them, and only when bdLongitude is positive.
		 */
		public Double bdLatitude = 0.0;
		public Double bdLongitude = 0.0;
		/**
		 * YouTube id of a video already on the server; null when there is none or a local video
		 * has replaced it.
		 */
		public String videoId = null;

	}

	/**
	 * Same flow as CreateServiceTask, but posting to the edit command and adding the record's
	 * serviceID.
	 */
	private final class EditServiceTask extends AsyncTask {
		@Override
		protected final void onPostExecute(Object result) {
			String returnData = (String) result;
			if (!isCancelled()) {
				AppSession.hideLoading(context);
				if (returnData != null) {
					try {
						JSONObject json = new JSONObject(returnData);
						if (json.has("result")) {
							if (json.getInt("result") == 1) {
								Intent intent = new Intent();
								setResult(Activity.RESULT_OK, intent);
								AddPopActivity.this.finish();
							} else {
								appUtils.handleServerAction(context, context, json);
							}

						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return sendEditRequest((ServiceInfo[]) params);
		}

		private String sendEditRequest(ServiceInfo... params) {
			String result = null;
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(
								httpParams,
								AppSession
										.getIntPref(
												context,
												"apiTimeout",
												30000));
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost request = new HttpPost(
						AppSession.getStringPref(context,
								"DYNAMIC_URL",
								"https://m.service-host.example")
								+ "/api?cmd=EditService");
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("locale", new StringBody(AppSession
						.getLanguage2(context)));
				entity.addPart("appBundleID", new StringBody(appUtils.bundleId));
				entity.addPart("UUID", new StringBody(appUtils.uuid));
				entity.addPart("serviceName", new StringBody(
						params[0].serviceName, Charset.forName("UTF-8")));
				entity.addPart("categoryID", new StringBody(
						params[0].categoryId));
				entity.addPart("description", new StringBody(
						params[0].description, Charset.forName("UTF-8")));
				entity.addPart("price", new StringBody(params[0].price, Charset.forName("UTF-8")));
				entity.addPart("qualifications", new StringBody(
						params[0].qualifications, Charset.forName("UTF-8")));
				entity.addPart("lat", new StringBody(params[0].latitude
						.toString()));
				entity.addPart("lng", new StringBody(params[0].longitude
						.toString()));
				// serviceId is set in onCreate from the "id" extra of the launching intent.
				entity.addPart("serviceID", new StringBody(
						params[0].serviceId));
				if (params[0].videoId == null) {
					entity.addPart("ytvideoID", new StringBody("NULL"));
				} else {
					entity.addPart("ytvideoID", new StringBody(
							params[0].videoId));
				}
				if (videoPath != null) {
					FileInputStream inputStream = new FileInputStream(videoPath);
					try {
						entity.addPart("Video", new ByteArrayBody(readAllBytes(inputStream),
								"video.mp4"));
					} finally {
						inputStream.close();
					}
				}
				request.setEntity(entity);
				result = EntityUtils.toString(client.execute(request).getEntity(),
						(Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Posts serviceID to the get command. On a reply with a "result" field, it copies the record
	 * into serviceInfo and the form, marks its category and moves the map.
	 */
	private final class LoadServiceTask extends AsyncTask {
		@Override
		protected final void onPostExecute(Object result) {
			String returnData = (String) result;
			if (!isCancelled()) {
				AppSession.hideLoading(context);
				if (returnData != null) {
					try {
						JSONObject json = new JSONObject(returnData);
						if (json.has("result")) {
							// handleServerAction runs before the fields are read, whatever the
							// result value. A missing field makes getString or getDouble throw,
							// and the catch then ends the fill-in with the earlier fields already
							// set.
							appUtils.handleServerAction(context, context, json);
							serviceInfo.serviceName = json
									.getString("serviceName");
							serviceInfo.categoryId = json.getString("categoryID");
							serviceInfo.description = json
									.getString("description");
							serviceInfo.qualifications = json
									.getString("qualifications");
							serviceInfo.price = json.getString("price");
							serviceInfo.latitude = json.getDouble("lat");
							serviceInfo.longitude = json.getDouble("lng");
							// Reset first, so a record without ytvideoID shows no video.
							serviceInfo.videoId = null;
							if (json.has("ytvideoID")) {
								serviceInfo.videoId = json
										.getString("ytvideoID");
							}
							if (serviceInfo.videoId != null) {
								findViewById(R.id.userInfoVideo)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.videoCellCover)
										.setVisibility(View.VISIBLE);
								String videoId = serviceInfo.videoId;
								// The thumbnail is loaded from YouTube's image path for that id.
								imageLoader.display("http://img.youtube.com/vi/"
										+ videoId + "/0.jpg",
										(ImageView) findViewById(R.id.userInfoVideoImageView));
								// The "ytvideoID." prefix marks the tag as a server video rather
								// than a local path.
								findViewById(R.id.userInfoVideoPlay).setTag(
										"ytvideoID." + videoId);
								findViewById(R.id.userInfoVideo).setVisibility(
										View.VISIBLE);
							}
							((EditText) findViewById(R.id.serviceNameEditText))
									.setText(serviceInfo.serviceName);
							((EditText) findViewById(R.id.serviceDescriptionEditText))
									.setText(serviceInfo.description);
							((EditText) findViewById(R.id.priceEditText))
									.setText(serviceInfo.price);
							((EditText) findViewById(R.id.qualificationsEditText))
									.setText(serviceInfo.qualifications);
							((TextView) findViewById(R.id.locationTextView))
									.setText(String.format("%.3f",
											serviceInfo.latitude)
											+ ", "
											+ String.format("%.3f",
													serviceInfo.longitude));
							// getAsString returns null for an unknown id; then no row matches, so
							// no category is marked and the label keeps its text.
							String categoryName = categoryNamesById
									.getAsString(serviceInfo.categoryId);
							for (int i = 0; categoryNames.size() > i; i++) {
								if (categoryNames.get(i).equals(categoryName)) {
									categoryAdapter.setSelectedIndex(i);
									categoryAdapter.notifyDataSetChanged();
									((TextView) findViewById(R.id.categoryTextView))
											.setText(categoryName);
									break;
								}
							}
							// Runs last so the map uses the just-loaded coordinates. The record
							// brings no Baidu pair, so the Baidu map converts the plain pair
							// unless an earlier pick set one.
							updateMapLocation();
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return sendGetRequest((String[]) params);
		}

		/**
		 * Sends only the identification fields and serviceID; a failure returns null, like the
		 * other requests.
		 */
		private String sendGetRequest(String... params) {
			String result = null;
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(
								httpParams,
								AppSession
										.getIntPref(
												context,
												"apiTimeout",
												30000));
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost request = new HttpPost(
						AppSession.getStringPref(context,
								"DYNAMIC_URL",
								"https://m.service-host.example")
								+ "/api?cmd=GetService");
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("locale", new StringBody(AppSession
						.getLanguage2(context)));
				entity.addPart("appBundleID", new StringBody(appUtils.bundleId));
				entity.addPart("UUID", new StringBody(appUtils.uuid));
				entity.addPart("serviceID", new StringBody(params[0]));
				request.setEntity(entity);
				result = EntityUtils.toString(client.execute(request).getEntity(),
						(Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

}
