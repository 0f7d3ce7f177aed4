/*
 * Runs a map screen that finds nearby services. When AppSession.isInitialized() is true it uses
 * the Baidu layout and map; otherwise it uses a Google map fed by fused location updates. Each
 * camera move of more than 0.001 degrees (latitude change plus longitude change) starts
 * SearchTask, a multipart POST. SearchTask stores each JSON result in searchResults, and
 * showSearchResults drops one pin per result. Tapping a pin opens a sliding user-info panel
 * through showUserInfo, which then loads reviews with ReviewListTask; the booking flow ends in
 * BookingTask. Each task field is reused only after its previous task is FINISHED, and the
 * listener classes call back in through the static helpers.
 */
package ralvilin.popup.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ImageDownloader;
import ralvilin.popup.function.LocationHelper;
import ralvilin.popup.function.MapContainer;
import ralvilin.popup.function.PagerContainer;
import ralvilin.popup.function.ReviewListAdapter;
import ralvilin.popup.function.TitleBarView;
import ralvilin.popup.function.YoutubeLinkResolver;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Implements the Play services connection, location and Google map callbacks itself, so only the
 * Google path registers `this`. The Baidu path uses the separate listener objects held in the
 * fields below.
 */
public class MainActivity extends MainMenuActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
		OnMapReadyCallback {

	/**
	 * Created only on the Baidu path in onCreate, where it is asked for a location with
	 * mapCallback.
	 */
	LocationHelper baiduMapHelper;
	View searchLayout;
	EditText searchEditText;
	/**
	 * When non-null, camera-driven searches send this as serviceName and drop categoryId, so only
	 * one of the two filters is ever sent.
	 */
	String serviceName;
	com.google.android.gms.maps.GoogleMap googleMap;
	/**
	 * Latest Google position, replaced on every camera change and every location fix; the
	 * nearest-result and location buttons can read it.
	 */
	com.google.android.gms.maps.model.LatLng currentLatLng;

	/**
	 * Built once on the first result display and shared by every Google marker as the placeholder
	 * pin until the profile image replaces it.
	 */
	private BitmapDescriptor googleMarkerIcon;
	private com.baidu.mapapi.map.BitmapDescriptor baiduMarkerIcon;
	/**
	 * Maps a Google marker id to its index in searchResults, filled in showSearchResults and read
	 * by onMarkerClick; it is cleared before each redraw so old ids cannot resolve.
	 */
	private ContentValues markerIndexMap;
	private com.google.android.gms.maps.model.CameraPosition currentCamera;
	/**
	 * Camera position from the previous unsuppressed camera change; the next change is measured
	 * against it to decide whether to search again.
	 */
	private com.google.android.gms.maps.model.CameraPosition lastCamera;
	MapStatus mapStatus;
	/**
	 * Baidu counterpart of lastCamera, kept as mirrorCoordinates output so it is compared with
	 * values from the same conversion.
	 */
	com.baidu.mapapi.model.LatLng lastBaiduCenter;
	YoutubeLinkResolver youtubeLinkResolver;
	SendBookingClickListener sendBookingListener;
	/**
	 * Set to null when the last review fetch returned an empty list; expandUserInfo sizes the
	 * panel differently in that case.
	 */
	ReviewListAdapter reviewAdapter;
	com.google.android.gms.common.api.GoogleApiClient googleApiClient;
	AppSession appUtil;
	private PagerContainer pagerContainer;
	View titleBox;// pager

	ContentValues categoryIds;
	/**
	 * Holds one ContentValues per search result. It is created on the first successful search and
	 * cleared, not replaced, on later ones, so marker indexes always refer to the latest list.
	 */
	ArrayList searchResults;
	ViewPager viewPager;// pager
	private MapView baiduMapView;
	BaiduMap baiduMap;
	private LocationClient locationClient;
	/**
	 * zoom tracks the Google camera and is sent with every search; defaultZoom is the level used
	 * when centring on the user's location.
	 */
	float zoom = 17f, defaultZoom = 17f;
	private float fallbackBaiduZoom = 18.8f;
	/**
	 * Zoom level used when BaiduLocationListener animates to a location fix.
	 */
	float baiduLocationZoom = 18.8f;
	int selectedPosition = -1;

	String[] categoryTitles = null;
	/**
	 * Category filter for searches; null sends no categoryID part.
	 */
	String categoryId = null;
	/**
	 * One-shot request to animate to the next location fix; onLocationChanged clears it when it
	 * uses it.
	 */
	boolean moveToLocation = false;

	public BaiduLocationListener baiduLocationListener = new BaiduLocationListener();

	/**
	 * Starts true and is cleared only through clearInitialSearchPending.
	 */
	boolean initialSearchPending = true;
	private int requestCode = 12633;

	private BaiduMap.OnMarkerClickListener baiduMarkerClickListener = new MarkerClickListener(
			this);

	private BaiduMap.OnMapStatusChangeListener baiduMapStatusListener = new MainMapStatusListener(
			this);

	LocationHelper.LocationCallback mapCallback = new LocationBroadcaster(this);
	/**
	 * While true, neither camera handler searches or updates its last recorded position.
	 */
	boolean suppressCameraUpdate = false;

	private MapContainer.OnDispatchTouchListener touchListener = new MainTouchListener(
			this);
	/**
	 * One icon per pager page; PagerCellAdapter.getCount returns this length, 14, so page indexes
	 * run 0 to 13.
	 */
	int[] activeIconIds = { R.drawable.house_cleaning, R.drawable.tutor,
			R.drawable.cooking, R.drawable.pets, R.drawable.plant,
			R.drawable.car, R.drawable.computer, R.drawable.kid,
			R.drawable.delivery, R.drawable.grocery, R.drawable.massage,
			R.drawable.beauty, R.drawable.handy_man, R.drawable.photographer };
	/**
	 * Parallel to activeIconIds: the same categories in the same order, so an index into one picks
	 * the matching entry in the other.
	 */
	int[] greenIconIds = { R.drawable.house_cleaning_green,
			R.drawable.tutor_green, R.drawable.cooking_green,
			R.drawable.pets_green, R.drawable.plant_green,
			R.drawable.car_green, R.drawable.computer_green,
			R.drawable.kid_green, R.drawable.delivery_green,
			R.drawable.grocery_green, R.drawable.massage_green,
			R.drawable.beauty_green, R.drawable.handy_man_green,
			R.drawable.photographer_green };
	private boolean mapPending = false;
	/**
	 * Ensures the first usable fix moves the camera once without animation; later fixes leave the
	 * camera where the user put it.
	 */
	private boolean locationCentered = false;
	String searchCategory = null;
	/**
	 * At most one search runs; searchNearby ignores calls while this task has not FINISHED.
	 */
	private SearchTask searchTask = null;
	/**
	 * Set by markCameraMoved and consumed by refreshBaiduSearch, so one Baidu search check runs
	 * per recorded move.
	 */
	boolean cameraMoved = false;
	private View.OnClickListener userInfoTopBarClickListener = new ExpandUserInfoClickListener(
			this);
	private ReviewListTask reviewTask = null;
	BookingTask bookTask = null;
	private IntentFilter locationFilter = null;
	/**
	 * Registered for the "popup.location" action in onResume and unregistered in onPause, so it
	 * only receives while the activity is in the foreground.
	 */
	private BroadcastReceiver locationReceiver = new MainLocationReceiver(this);

	public MainActivity() {
		super(R.string.empty_title);
	}

	/**
	 * Takes a String[] laid out as lat, lng, zoom, categoryID, serviceName, posts it in the
	 * background and fills searchResults on the main thread.
	 */
	private final class SearchTask extends AsyncTask {

		private SearchTask() {
		}

		/**
		 * Flattens one result object into ContentValues with every value stored as a string.
		 * Coordinates are turned back into numbers later through getAsDouble or getAsFloat.
		 */
		private void storeSearchResult(JSONObject jsonobj)
				throws JSONException {
			ContentValues temp = new ContentValues();
			Iterator<String> iter = jsonobj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// getString turns numbers and booleans into their text form, so a numeric id
				// arrives as "42", not as an integer.
				String val = jsonobj.getString(key);
				temp.put(key, val);
			}
			searchResults.add(temp);
		}

		/**
		 * Returns the raw response body, or null on any failure such as timeout, bad host or I/O
		 * error; the exception is only printed.
		 */
		private String fetchSearchResponse(String[] param) {
			String content = null;
			try {
				BasicHttpParams params = new BasicHttpParams();
				// Only the connection timeout is set, read from the "apiTimeout" preference with a
				// default of 30000 ms, so a slow response after connecting is not limited here.
				HttpConnectionParams.setConnectionTimeout(params, AppSession.getIntPref(context,
						"apiTimeout", 30000));
				HttpClient httpClient = new DefaultHttpClient(params);
				HttpPost httpPost = new HttpPost(
						AppSession.getStringPref(context, "DYNAMIC_URL",
								"https://m.servicehub.example") + "/api?cmd=Search");
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
				multipartEntity.addPart("appBundleID", new StringBody(
						appUtil.bundleId));
				multipartEntity.addPart("UUID", new StringBody(
						appUtil.uuid));
				multipartEntity.addPart("lat", new StringBody(param[0]));
				multipartEntity.addPart("lng", new StringBody(param[1]));
				multipartEntity.addPart("zoom", new StringBody(param[2]));
				// categoryID takes precedence. serviceName is sent only when no category is given,
				// and when both are null the search has no filter. Only serviceName is given an
				// explicit UTF-8 charset.
				if (param[3] != null) {
					multipartEntity.addPart("categoryID", new StringBody(
							param[3]));
				} else if (param[4] != null) {
					multipartEntity.addPart("serviceName", new StringBody(
							param[4], Charset.forName("UTF-8")));
				}
				httpPost.setEntity(multipartEntity);
				// A null default charset makes EntityUtils use the charset declared by the
				// response, falling back to the library default.
				content = EntityUtils.toString(httpClient.execute(httpPost).getEntity(),
						(Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return content;
		}

		protected final Object doInBackground(Object[] params) {
			return fetchSearchResponse((String[]) params);
		}

		protected final void onCancelled() {
			super.onCancelled();
		}

		protected final void onPostExecute(Object obj) {
			String result = (String) obj;
			if (!isCancelled()) {
				// The loading bar is hidden for every non-cancelled result, including null or
				// unparsable ones. In those cases the maps stay cleared, because searchNearby
				// already removed the old markers.
				findViewById(R.id.searchLoadingBar).setVisibility(View.GONE);
				try {
					if (result != null) {
						JSONArray jsonarr = new JSONArray(result);
						// The list is reused, not replaced, so anything holding a reference to
						// searchResults sees the new contents.
						if (searchResults == null) {
							searchResults = new ArrayList<ContentValues>();
						} else {
							searchResults.clear();
						}
						for (int i = 0; jsonarr.length() > i; i++) {
							storeSearchResult(jsonarr.getJSONObject(i));
						}
						// Markers are drawn only after the whole array has parsed; a JSONException
						// part-way leaves searchResults partly filled and draws nothing.
						showSearchResults(MainActivity.this);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Redraws markers for the current searchResults on whichever map is active. Both branches
	 * build the shared placeholder pin lazily, add one marker per result and then show the nearest
	 * button. The button reads "No Results" when the list is empty.
	 */
	static void showSearchResults(MainActivity activity) {
		if (AppSession.isInitialized()) {
			if (activity.markerIndexMap == null) {
				activity.markerIndexMap = new ContentValues();
			} else {
				activity.markerIndexMap.clear();
			}
			if (activity.baiduMarkerIcon == null) {
				// Placeholder pin size, traced at density 2: 40dp gives an 80x80 scaled image,
				// makeCircleBitmap makes it 88x88, and makePinBitmap adds 4 + 14 + 2 px below,
				// giving an 88x108 pin.
				int scaleSize = activity.dpToPixels(40);
				Bitmap bm = BitmapFactory.decodeResource(
						activity.getResources(),
						R.drawable.image_placeholder2);
				activity.baiduMarkerIcon = BitmapDescriptorFactory
						.fromBitmap(activity.makePinBitmap(makeCircleBitmap(Bitmap
								.createScaledBitmap(bm, scaleSize, scaleSize, false))));
				bm.recycle();
			}
			for (int i = 0; activity.searchResults.size() > i; i++) {
				ContentValues temp = (ContentValues) activity.searchResults
						.get(i);
				// Treats the server coordinates as GPS coordinates and converts them into the
				// Baidu map's coordinate system before placing the marker.
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.GPS);
				converter.coord(new com.baidu.mapapi.model.LatLng(
						temp.getAsDouble("lat"), temp.getAsDouble("lng")));
				com.baidu.mapapi.model.LatLng convertLatLng = converter
						.convert();
				MarkerOptions markerOptions = new MarkerOptions()
						.position(convertLatLng)
						.icon(activity.baiduMarkerIcon).draggable(false);
				// attach index to marker
				Bundle extraInfo = new Bundle();
				// Baidu markers carry their result index in this bundle; markerIndexMap stays
				// empty on this path.
				extraInfo.putInt("id", i);
				markerOptions.extraInfo(extraInfo);
				Marker baiduMarker = (Marker) activity.baiduMap.addOverlay(markerOptions);
				if (temp.containsKey("imageURL1")) {
					// download image and replace marker content
					activity.profileLoader.displayOnBaiduMarker(
							temp.getAsString("imageURL1"), baiduMarker);
				}
			}
			// The button is made visible even when there are no results, so its text is what tells
			// the user the search came back empty.
			if (activity.searchResults.size() > 0) {
				((TextView) activity.findViewById(R.id.nearest_btn))
						.setText(R.string.Go_To_The_Nearest_Result);
			} else {
				((TextView) activity.findViewById(R.id.nearest_btn))
						.setText(R.string.No_Results);
			}
			activity.findViewById(R.id.nearest_btn).setVisibility(
					View.VISIBLE);
		} else {
			if (activity.markerIndexMap == null) {
				activity.markerIndexMap = new ContentValues();
			} else {
				activity.markerIndexMap.clear();
			}

			if (activity.googleMarkerIcon == null) {
				int scaleSize = activity.dpToPixels(40);
				Bitmap bm = BitmapFactory.decodeResource(
						activity.getResources(),
						R.drawable.image_placeholder2);
				activity.googleMarkerIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory
						.fromBitmap(activity.makePinBitmap(makeCircleBitmap(Bitmap
								.createScaledBitmap(bm, scaleSize, scaleSize, false))));
				bm.recycle();
			}
			for (int i = 0; activity.searchResults.size() > i; i++) {
				ContentValues temp = (ContentValues) activity.searchResults
						.get(i);
				// getAsFloat narrows the coordinates to float, about 7 significant digits, whereas
				// the Baidu branch keeps doubles.
				com.google.android.gms.maps.model.LatLng position = new com.google.android.gms.maps.model.LatLng(
						temp.getAsFloat("lat"), temp.getAsFloat("lng"));
				com.google.android.gms.maps.model.Marker currentMarker = activity.googleMap
						.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
												.position(position)
												.icon(activity.googleMarkerIcon));
				// Marker ids are the keys because the Google click callback only provides the
				// Marker, not the index.
				activity.markerIndexMap.put(currentMarker.getId(), i);
				if (temp.containsKey("imageURL1")) {
					// download image and replace marker content
					activity.profileLoader.displayOnGoogleMarker(
							temp.getAsString("imageURL1"), currentMarker);
				}
			}
			if (activity.searchResults.size() > 0) {
				((TextView) activity.findViewById(R.id.nearest_btn))
						.setText(R.string.Go_To_The_Nearest_Result);
			} else {
				((TextView) activity.findViewById(R.id.nearest_btn))
						.setText(R.string.No_Results);
			}
			activity.findViewById(R.id.nearest_btn).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Supplies one page per category icon. Each page's tag holds its position so PagerOnClick can
	 * jump to the tapped page.
	 */
	private final class PagerCellAdapter extends android.support.v4.view.PagerAdapter {

		private PagerCellAdapter() {
		}

		public final boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself as the key object, so identity is the
			// right test.
			return view == obj;
		}

		public final int getCount() {
			return activeIconIds.length;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			View pagerItemView = View.inflate(MainActivity.this,
					R.layout.pager_cell, null);
			pagerItemView.setTag(position);
			((ImageView) pagerItemView.findViewById(R.id.imageView1))
					.setImageResource(activeIconIds[position]);
			container.addView(pagerItemView); // add the inflated view to the
												// viewpager
			return pagerItemView;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object view) {
			// Removes the page view that instantiateItem added, which keeps the container in step
			// with the pager's own page cache.
			container.removeView((View) view);
		}

	}

	/**
	 * Sends one booking request for a serviceID. A "result" of 1 is treated as success: the
	 * confirm layer is hidden and a success banner is shown.
	 */
	final class BookingTask extends AsyncTask {
		/**
		 * Lets code that only holds this task reach the activity; the banner click listener below
		 * is built with the task, not the activity.
		 */
		final MainActivity activity = MainActivity.this;

		private BookingTask() {
		}

		private String fetchBookingResponse(String[] param) {
			String content = null;
			try {
				BasicHttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, AppSession.getIntPref(context,
						"apiTimeout", 30000));
				HttpClient httpClient = new DefaultHttpClient(params);
				HttpPost httpPost = new HttpPost(
						AppSession.getStringPref(context, "DYNAMIC_URL",
								"https://m.servicehub.example") + "/api?cmd=RequestSend");
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
				multipartEntity.addPart("appBundleID", new StringBody(
						appUtil.bundleId));
				multipartEntity.addPart("UUID", new StringBody(
						appUtil.uuid));
				multipartEntity.addPart("serviceID", new StringBody(param[0]));
				httpPost.setEntity(multipartEntity);
				content = EntityUtils.toString(httpClient.execute(httpPost).getEntity(),
						(Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return content;
		}

		protected final Object doInBackground(Object[] params) {
			return fetchBookingResponse((String[]) params);
		}

		protected final void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Cancelled tasks, null bodies and bodies without "result" are ignored. For any "result"
		 * value the response is handed to handleServerAction before the success check.
		 */
		protected final void onPostExecute(Object obj) {
			String result = (String) obj;
			if (!isCancelled() && result != null) {
				try {
					JSONObject jsonobj = new JSONObject(result);
					if (jsonobj.has("result")) {
						int action = jsonobj.getInt("result");
						appUtil.handleServerAction(context, context, jsonobj);
						// show notice layer
						if (action == 1) {
							findViewById(R.id.confirm_book_layout)
									.setVisibility(View.GONE);
							View successBanner = AppSession.showSuccessBanner(
									context, AppSession.getStringRes(context, R.string.Request_Sent));
							if (successBanner != null) {
								successBanner
										.setOnClickListener(new TimerDismissClickListener(
												this));
								// The banner dismisses itself after 10 seconds unless the user
								// dismisses it first.
								scheduleBannerDismiss(MainActivity.this);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the handler lazily on the calling thread, which is the main thread when called from
	 * onPostExecute, then posts the dismissal 10000 ms (10 s) later. onBackPressed clears the
	 * handler's pending callbacks so the dismissal does not run after a manual close.
	 */
	static void scheduleBannerDismiss(MainActivity activity) {
		if (activity.handler == null) {
			activity.handler = new Handler();
		}
		activity.handler.postDelayed(new MainBannerDismissRunnable(activity),
				10000);
	}

	final class SendBookingClickListener implements View.OnClickListener {

		/**
		 * Must be set by whoever shows the confirm layer; a click with null values or no "id" does
		 * nothing.
		 */
		ContentValues clickedValues;

		SendBookingClickListener() {
		}

		public final void onClick(View v) {
			if (clickedValues != null
					&& clickedValues.containsKey("id")) {
				final String clickedId = clickedValues.getAsString("id");
				sendBookingRequest(MainActivity.this, clickedId);
			}
		}
	}

	/**
	 * Starts a booking only when no earlier one is still running; taps during a running booking
	 * are dropped silently. Without network it shows a non-cancelable dialog whose retry re-enters
	 * this method with the same serviceID.
	 */
	static void sendBookingRequest(MainActivity activity, String serviceID) {
		if (AppSession.isNetworkAvailable(activity.context)) {
			if (activity.bookTask == null
					|| activity.bookTask.getStatus() == AsyncTask.Status.FINISHED) {
				activity.bookTask = activity.new BookingTask();
				// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared serial
				// executor, so a fresh cached pool lets this request run alongside a search or
				// review fetch.
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					activity.bookTask.executeOnExecutor(Executors
							.newCachedThreadPool(), new String[] { serviceID });
				} else {
					activity.bookTask.execute(new String[] { serviceID });
				}
			}
		} else {
			AlertDialog.Builder builder = AppSession
					.createDialogBuilder(activity.context);
			builder.setTitle("Alert");
			builder.setMessage("Network connection fail.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton("retry",
					new RetryBookingDialogListener(activity,
							serviceID));
			builder.setNegativeButton("close",
					new MainCancelDialogListener(activity));
			builder.show();
		}
	}

	// review list connection
	private final class ReviewListTask extends AsyncTask {

		private ReviewListTask() {
		}

		/**
		 * Posts the serviceID to the review list endpoint and returns the body, or null on any
		 * exception.
		 */
		private String fetchReviewResponse(String[] param) {
			String content = null;
			try {
				BasicHttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, AppSession.getIntPref(context,
						"apiTimeout", 30000));
				HttpClient httpClient = new DefaultHttpClient(params);
				HttpPost httpPost = new HttpPost(
						AppSession.getStringPref(context, "DYNAMIC_URL",
								"https://m.servicehub.example")
								+ "/api?cmd=ReviewList");
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
				multipartEntity.addPart("appBundleID", new StringBody(
						appUtil.bundleId));
				multipartEntity.addPart("UUID", new StringBody(
						appUtil.uuid));
				multipartEntity.addPart("serviceID", new StringBody(param[0]));
				httpPost.setEntity(multipartEntity);
				content = EntityUtils.toString(httpClient.execute(httpPost).getEntity(),
						(Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return content;
		}

		/**
		 * Keeps only entries that have both "id" and "userID". For example, three entries with one
		 * missing userID give two rows, and that count of two drives the panel height.
		 */
		private ArrayList parseReviews(JSONArray jsonarr)
				throws JSONException {
			ArrayList<ContentValues> reviews = new ArrayList<ContentValues>();
			for (int i = 0; jsonarr.length() > i; i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				if (!obj.has("id") || !obj.has("userID")) {
					continue;
				}
				ContentValues temp = new ContentValues();
				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String val = obj.getString(key);
					temp.put(key, val);
				}
				reviews.add(temp);
			}
			return reviews;
		}

		protected final Object doInBackground(Object[] params) {
			return fetchReviewResponse((String[]) params);
		}

		protected final void onCancelled() {
			super.onCancelled();
		}

		protected final void onPostExecute(Object obj) {
			String result = (String) obj;
			if (!isCancelled()) {
				if (result != null) {
					// Only the exact text "[]" takes the no-reviews branch; any other body is
					// parsed as an array, and a failure there is only printed.
					if (result.equals("[]")) {
						// no reviews
						reviewAdapter = null;
						findViewById(R.id.no_reviews).setVisibility(View.VISIBLE);
						// Only resized while expanded (collapse zone visible). At density 2 with a
						// 200px header, the bottom height is 180+200 = 380. A 1200px layout
						// exceeds 120+380, so the top margin becomes 1200-380 = 820; otherwise it
						// falls back to 120.
						int lineHeight = dpToPixels(60);
						// adjust the user info view
						RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) findViewById(R.id.userInfo)
								.getLayoutParams();
						int marginHeight = lineHeight;
						int topBarMargin = getUserInfoBottomHeight();
						int layoutHeight = findViewById(R.id.userInfoLayout)
								.getHeight();
						if (findViewById(R.id.userInfoCollapseClickZone)
								.getVisibility() == View.VISIBLE) {
							rLayout.setMargins(
									0,
									layoutHeight > lineHeight * 1 + topBarMargin ? findViewById(
											R.id.userInfoLayout).getHeight()
											- topBarMargin : marginHeight, 0,
									0);
						}
					} else {
						try {
							ArrayList reviews = parseReviews(new JSONArray(
									result));
							ListView lView = (ListView) findViewById(R.id.userInfoLLayoutListView);
							int topBarHeight = getUserInfoBottomHeight();
							int lineHeight = dpToPixels(60);
							// adjust the user info view
							if (findViewById(R.id.userInfoCollapseClickZone)
									.getVisibility() == View.VISIBLE) {
								RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) findViewById(
										R.id.userInfo).getLayoutParams();
								// Expanded panel height with reviews, at density 2 and a 380px
								// bottom height: 3 reviews need 360+380 = 740, and 1200-60 = 1140
								// exceeds that, so the margin is 1200-740 = 460. With 10 reviews
								// the content does not fit, so the margin is 120 and the list
								// scrolls.
								int contentCount = reviews.size();
								int bottomLineHeight = dpToPixels(30);
								int layoutHeight = findViewById(
										R.id.userInfoLayout).getHeight();

								rLayout.setMargins(
										0,
										layoutHeight - bottomLineHeight > lineHeight
												* contentCount
												+ topBarHeight ? findViewById(
												R.id.userInfoLayout)
												.getHeight()
												- (topBarHeight
												+ lineHeight
												* contentCount)
										: lineHeight, 0, 0);

							}
							// move the info header into the review list
							View headerView = findViewById(R.id.userInfoLLayout);
							// The height is captured while the header still has its old parent. A
							// ListView child needs AbsListView.LayoutParams, so the old
							// RelativeLayout params are replaced before it is added.
							int h = headerView.getHeight();
							ViewGroup parent = (ViewGroup) headerView
									.getParent();
							parent.removeView(headerView);
							headerView
									.setLayoutParams(new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT,
											h));
							// The header is added before setAdapter; on older platform versions
							// adding a header after an adapter is set throws.
							lView.addHeaderView(headerView);
							lView.setVisibility(View.VISIBLE);
							reviewAdapter = new ReviewListAdapter(context,
									reviews);
							lView.setAdapter(reviewAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

	/**
	 * Animates the Baidu map to each fix at baiduLocationZoom, stops locationClient when it
	 * exists, and hides the loading overlay. Fixes arriving after onDestroy are ignored because
	 * onDestroy nulls baiduMapView.
	 */
	public final class BaiduLocationListener implements BDLocationListener {

		public final void onReceiveLocation(BDLocation location) {
			if (location != null && baiduMapView != null) {
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLngZoom(
								new com.baidu.mapapi.model.LatLng(location.getLatitude(), location
										.getLongitude()),
								baiduLocationZoom);
				baiduMap.animateMapStatus(u);
				if (locationClient != null) {
					locationClient.stop();
				}
				AppSession.hideLoading(context);
			}
		}
	}

	/**
	 * Hides the soft keyboard first, using the edit text's window token, then hides the search
	 * layer.
	 */
	static void hideSearchLayout(MainActivity activity) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.searchEditText.getWindowToken(), 0);
		activity.searchLayout.setVisibility(View.GONE);
	}

	/**
	 * Converts dp to pixels and truncates the result: 60dp at density 2.0 gives 120, and 7dp at
	 * density 1.5 gives 10.5, which becomes 10.
	 */
	private int dpToPixels(int line) {
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, line, getResources().getDisplayMetrics());
		return px;
	}

	/**
	 * Crops a bitmap to a circle with a 3px stroke. A 4px margin is added on every side so the
	 * stroke is not clipped: an 80x80 input gives 88x88 output with the circle centred at 44,44
	 * and radius 40.
	 */
	private static Bitmap makeCircleBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int radius = Math.min(height / 2, width / 2);
		Bitmap output = Bitmap.createBitmap(width + 8, height + 8,
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(output);

		// make a transparent background
		canvas.drawARGB(0, 0, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		// offset by 4 to make space for the stroke
		canvas.drawCircle(width / 2 + 4, height / 2 + 4, radius, paint);

		// SRC_IN keeps the image's pixels only where the filled circle was drawn, which masks
		// everything outside the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 4, 4, paint);

		// The transfer mode is cleared so the stroke draws normally over the masked image.
		paint.setXfermode(null);
		// draw green stroke around circle border
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#19E474"));
		paint.setStrokeWidth(3);
		canvas.drawCircle(width / 2 + 4, height / 2 + 4, radius, paint);
		return output;
	}

	/**
	 * Adds a downward triangle under the image to make a map pin. The height grows by a 2dp gap, a
	 * 7dp arrow and 2 extra pixels. The 2 pixels hold the outer half of the arrow's 4px stroke at
	 * the tip.
	 */
	private Bitmap makePinBitmap(Bitmap bitmap) {
		Paint paint = new Paint();
		int arrowHeight = dpToPixels(7);
		int arrowWidth = dpToPixels(14);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int space = dpToPixels(2);
		// draw green arrow below the image using bitmap extended height
		Bitmap output = Bitmap.createBitmap(width, height + space + arrowHeight
				+ 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint p = new Paint();// this one is for bm drawing
		p.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawBitmap(bitmap, 0, 0, p);

		paint.setColor(Color.TRANSPARENT);
		canvas.drawPaint(paint);

		// draw green down arrow
		paint.setStrokeWidth(4);
		paint.setColor(Color.parseColor("#19E474"));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		// Triangle points at density 2 for an 88px-wide image: the top edge runs from x 30 to 58
		// at y = H, and the tip sits at x 44, y = H + 14. Closing the path back to the start gives
		// a solid arrow.
		int H = height + space;
		int centerX = width / 2;

		Point ptCenter = new Point(centerX, H);
		Point ptAround1 = new Point(centerX + arrowWidth / 2, H);
		Point ptAround2 = new Point(centerX, H + arrowHeight);
		Point ptAround3 = new Point(centerX - arrowWidth / 2, H);

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(ptCenter.x, ptCenter.y);
		path.lineTo(ptAround1.x, ptAround1.y);
		path.lineTo(ptAround2.x, ptAround2.y);
		path.lineTo(ptAround3.x, ptAround3.y);
		path.close();
		canvas.drawPath(path, paint);

		return output;
	}

	/**
	 * Builds categoryIds as name to id from the "categories" preference. Entries missing either
	 * key are skipped, and a repeated name keeps its last id. If the text is not a JSON array, the
	 * exception is printed and the map stays empty.
	 */
	private void loadCategories() {
		categoryIds = new ContentValues();
		String categoryJson = AppSession.getStringPref(
				MainActivity.this, "categories", "");
		try {
			JSONArray jsonarr = new JSONArray(categoryJson);
			for (int i = 0; jsonarr.length() > i; i++) {
				JSONObject temp = jsonarr.getJSONObject(i);
				if (temp.has("id") && temp.has("name")) {
					categoryIds.put(temp.getString("name"),
							temp.getString("id"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// user info
	private void showUserInfo(ContentValues values) {
		// The container holding the sliding info panel; its height sets every panel margin below.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.userInfoLayout);
		// only remove current info view
		if (findViewById(R.id.userInfo) != null) {
			rl.removeView(findViewById(R.id.userInfo));
		}
		// add the user info box
		View v = View.inflate(MainActivity.this,
				R.layout.user_info, null);
		// Collapsed position: the top margin leaves 170dp showing at the bottom. A 1200px
		// container at density 2 gives a margin of 1200-340 = 860.
		int line = 170;
		int marginHeight = dpToPixels(line);
		RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		int marginHeight2 = rl.getHeight() - marginHeight;
		rLayout.setMargins(0, marginHeight2, 0, 0);
		rl.addView(v, rLayout);

		// collapse click zone
		findViewById(R.id.userInfoCollapseClickZone).setOnClickListener(
				new CollapseUserInfoClickListener(this));

		// top bar click
		findViewById(R.id.userInfoTopBar).setOnClickListener(
				userInfoTopBarClickListener);

		// extend zone
		findViewById(R.id.userInfoExtendClickZone).setOnClickListener(
				userInfoTopBarClickListener);

		// Book now
		findViewById(R.id.userInfoBookBtn).setOnClickListener(
				new ConfirmBookClickListener(this, values));
		// A visible extend zone marks the collapsed state and a visible collapse zone marks the
		// expanded state. Back handling and review sizing test these visibilities.
		findViewById(R.id.userInfoExtendClickZone).setVisibility(View.VISIBLE);

		if (values.containsKey("imageURL1")) {
			profileLoader.display(values.getAsString("imageURL1"),
					(ImageView) findViewById(R.id.userInfoImageView));
		}

		// A missing "rate" becomes -1, which hides the star row; the stored string is parsed back
		// to an integer here.
		int rateScore = (values.containsKey("rate") ? values
				.getAsInteger("rate") : -1);
		showRating(rateScore);

		// name
		{
			String name = (values.containsKey("name") ? values
					.getAsString("name") : "");
			((TextView) findViewById(R.id.userInfoName)).setText(name);
		}

		// serviceDesc
		{
			String servicesDesc = (values.containsKey("serviceName") ? values
					.getAsString("serviceName") : "");
			((TextView) findViewById(R.id.userInfoServiceName))
					.setText(servicesDesc);
		}

		// status
		{
			String userStatus = (values.containsKey("userLevel") ? values
					.getAsString("userLevel") : "");
			// The label is built as the localized "Status" string, then ": ", then the level, so a
			// missing level leaves just the prefix.
			String statusDesc = AppSession.getStringRes(this,
					R.string.Status)
					+ ": ";
			statusDesc += userStatus;
			// set userInfoStatus
			((TextView) findViewById(R.id.userInfoStatus))
					.setText(statusDesc);
		}

		// description
		{
			String descriptionDesc = (values.containsKey("description") ? values
					.getAsString("description") : "");
			// set userInfoDescription
			((TextView) findViewById(R.id.userInfoDescription))
					.setText(descriptionDesc);
		}

		// price
		{
			String priceDesc = (values.containsKey("price") ? values
					.getAsString("price") : "");
			((TextView) findViewById(R.id.userInfoPrice)).setText(priceDesc);
		}

		// qualifications
		{
			String qualificationDesc = (values.containsKey("qualifications") ? values
					.getAsString("qualifications") : "");
			((TextView) findViewById(R.id.userInfoQualifications))
					.setText(qualificationDesc);
		}

		// videos
		if (values.containsKey("ytvideoID")) {
			// The video block shows only when a video id exists. Its tag carries the id for
			// ServiceTagClickListener, and the thumbnail URL is built from that id.
			findViewById(R.id.userInfoVideo).setVisibility(View.VISIBLE);

			String ytvideoID = values.getAsString("ytvideoID");
			// set imageView src from the youtube thumbnail
			profileLoader.display(
					"http://img.youtube.com/vi/" + ytvideoID + "/0.jpg",
					(ImageView) findViewById(R.id.userInfoVideoImageView));
			findViewById(R.id.userInfoVideo).setTag(ytvideoID);
			findViewById(R.id.userInfoVideo).setOnClickListener(
					new ServiceTagClickListener(this));
		}

		// show
		findViewById(R.id.userInfo).setVisibility(View.VISIBLE);

		// Reviews are fetched only for results with an "id". The panel is resized when they
		// arrive, so its first height is the collapsed one set above.
		if (values.containsKey("id")) {
			// review connection
			fetchReviews(values.getAsString("id"));
		}
	}

	/**
	 * Static entry point that lets the separate listener classes open the panel without access to
	 * the private method.
	 */
	static void openUserInfo(MainActivity activity, ContentValues values) {
		activity.showUserInfo(values);
	}

	/**
	 * Returns the panel to the same 170dp peek that showUserInfo uses. It shows the extend zone
	 * and hides the view passed in, normally the collapse zone, which flips the state markers.
	 */
	private void collapseUserInfo(View v) {
		findViewById(R.id.userInfoExtendClickZone).setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rLayout1 = (RelativeLayout.LayoutParams) findViewById(
				R.id.userInfo).getLayoutParams();
		int line = 170;
		int totalHeight = findViewById(R.id.userInfoLayout).getHeight()
				- dpToPixels(line);
		rLayout1.setMargins(0, totalHeight, 0, 0);
		v.setVisibility(View.GONE);
	}

	static void closeUserInfo(MainActivity activity, View v) {
		activity.collapseUserInfo(v);
	}

	/**
	 * Expands the panel. The default top margin of 30dp makes it nearly full height, and a smaller
	 * content height pulls it down. At density 2 with a 1200px layout and a 380px bottom height,
	 * two visible reviews need 120*2+380 = 620, giving a margin of 580; with no adapter the margin
	 * is 1200-380 = 820.
	 */
	static void expandUserInfo(MainActivity activity, View v) {
		activity.findViewById(R.id.userInfoCollapseClickZone).setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) activity.findViewById(
				R.id.userInfo).getLayoutParams();
		int marginHeight = activity.dpToPixels(30);
		int bottomHeight = activity.getUserInfoBottomHeight();
		int availableHeight = activity.findViewById(R.id.userInfoLayout).getHeight()
				- activity.dpToPixels(30);
		// With reviews that do not fit, or a list that is not yet visible, the 30dp default is
		// kept and the list scrolls.
		if (activity.reviewAdapter != null) {
			int reviewCount = activity.reviewAdapter.getCount();
			int contentHeight = activity.dpToPixels(60) * reviewCount + bottomHeight;
			if (activity.findViewById(R.id.userInfoLLayoutListView).getVisibility() == View.VISIBLE
					&& availableHeight > contentHeight) {
				marginHeight = activity.findViewById(R.id.userInfoLayout).getHeight()
						- (bottomHeight + activity.dpToPixels(60) * reviewCount);
			}
		} else if (availableHeight > bottomHeight) {
			marginHeight = activity.findViewById(R.id.userInfoLayout).getHeight() - bottomHeight;
		}
		rLayout.setMargins(0, marginHeight, 0, 0);
		v.setVisibility(View.GONE);
	}

	static void hideUserInfo(MainActivity activity) {
		if (activity.findViewById(R.id.userInfo) != null) {
			activity.findViewById(R.id.userInfo).setVisibility(View.GONE);
		}
	}

	/**
	 * Same single-task and no-network pattern as searchNearby. A review fetch started while
	 * another is still running is dropped, so a fast second marker tap may show no reviews.
	 */
	private void fetchReviews(String serviceID) {
		if (AppSession.isNetworkAvailable(context)) {
			if (reviewTask == null
					|| reviewTask.getStatus() == AsyncTask.Status.FINISHED) {
				reviewTask = new ReviewListTask();
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					reviewTask.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[] { serviceID });
				} else {
					reviewTask.execute(new String[] { serviceID });
				}
			}
		} else {
			AlertDialog.Builder builder = AppSession
					.createDialogBuilder(context);
			builder.setTitle("Alert");
			builder.setMessage("Network connection fail.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton("retry",
					new RetryReviewsDialogListener(this,
							serviceID));
			builder.setNegativeButton("close",
					new MainNoOpDialogListener(this));
			builder.show();
		}
	}

	/**
	 * Package-level entry point for RetryReviewsDialogListener, since fetchReviews is private.
	 */
	static void retryFetchReviews(MainActivity activity, String serviceID) {
		activity.fetchReviews(serviceID);
	}

	// Search function
	final void searchNearby(String lat, String lng, String zoom,
			String categoryID, String serviceString) {
		// Starts a search only if none is running; camera moves during a running search are
		// dropped, not queued. All markers and the info panel are cleared immediately, so old pins
		// never mix with new results.
		if (AppSession.isNetworkAvailable(context)) {
			if (searchTask == null
					|| searchTask.getStatus() == AsyncTask.Status.FINISHED) {
				findViewById(R.id.searchLoadingBar).setVisibility(View.VISIBLE);
				findViewById(R.id.nearest_btn).setVisibility(View.INVISIBLE);
				searchTask = new SearchTask();
				// The loader's generation is bumped before the markers are cleared.
				profileLoader.incrementGeneration();
				if (googleMap != null) {
					googleMap.clear();
				}
				if (baiduMap != null) {
					baiduMap.clear();
				}
				if (findViewById(R.id.userInfo) != null
						&& findViewById(R.id.userInfo).getVisibility() == View.VISIBLE) {
					findViewById(R.id.userInfo).setVisibility(View.GONE);
				}
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					searchTask.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[] { lat, lng, zoom, categoryID,
									serviceString });
				} else {
					searchTask.execute(new String[] { lat, lng, zoom, categoryID,
							serviceString });
				}
			}
		} else {
			AlertDialog.Builder builder = AppSession
					.createDialogBuilder(context);
			builder.setTitle("Alert");
			builder.setMessage("Network connection fail.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton("retry", new DialogConfirmListener(
					this, lat, lng, zoom, categoryID, serviceString));
			builder.setNegativeButton("close", new MainDismissDialogListener(
					this));
			builder.show();
		}

	}

	/**
	 * Runs the Baidu search check once per recorded move. The first call only records the centre.
	 * The centre is updated on every call, so each move is compared with the previous one: two
	 * moves of 0.0006 degrees never trigger a search, but one move of 0.0007 latitude plus 0.0005
	 * longitude (0.0012) does.
	 */
	static void refreshBaiduSearch(MainActivity activity) {
		if (!activity.suppressCameraUpdate && activity.cameraMoved) {
			if (activity.lastBaiduCenter != null) {
				activity.mapStatus = activity.baiduMap.getMapStatus();
				com.baidu.mapapi.model.LatLng center = AppSession.mirrorCoordinates(
						activity.mapStatus.target.latitude,
						activity.mapStatus.target.longitude);
				// search again when the map moved far enough
				if (Math.abs(activity.lastBaiduCenter.latitude - center.latitude)
						+ Math.abs(activity.lastBaiduCenter.longitude - center.longitude) > 0.001) {
					if (activity.serviceName == null) {
						activity.searchNearby(String.valueOf(center.latitude),
								String.valueOf(center.longitude),
								String.valueOf(activity.zoom), activity.categoryId, null);
					} else {
						activity.searchNearby(String.valueOf(center.latitude),
								String.valueOf(center.longitude),
								String.valueOf(activity.zoom), null, activity.serviceName);
					}
				}
			}
			activity.lastBaiduCenter = AppSession.mirrorCoordinates(
					activity.baiduMap.getMapStatus().target.latitude,
					activity.baiduMap.getMapStatus().target.longitude);
			activity.cameraMoved = false;
		}
	}

	static void markCameraMoved(MainActivity activity) {
		activity.cameraMoved = true;
	}

	static void clearInitialSearchPending(MainActivity activity) {
		activity.initialSearchPending = false;
	}

	/**
	 * Height of the panel's fixed part: 90dp plus the header's current height, for example 180 +
	 * 200 = 380 at density 2. It reads the laid-out height, so it returns just the 90dp part
	 * before layout.
	 */
	final int getUserInfoBottomHeight() {
		int bottomLineSize = 90;
		int firstDynamicHeight = dpToPixels(bottomLineSize)
				+ findViewById(R.id.userInfoLLayout).getHeight();
		return firstDynamicHeight;
	}

	/**
	 * Dims stars from the end of the row. With 5 stars and a score of 3, the last two get
	 * defaultAlpha and the first three stay opaque. A score of 0 dims all five, and a score above
	 * 5 dims none.
	 */
	private void showRating(int rateScore) {
		LinearLayout rateLayout = null;
		if (rateScore == -1) {
			findViewById(R.id.rateLayout).setVisibility(View.INVISIBLE);
		} else {
			rateLayout = (LinearLayout) findViewById(R.id.rateLayout);
			rateLayout.setVisibility(View.VISIBLE);
			int starCount = rateLayout.getChildCount();
			int yellow = 5 - rateScore;
			int iTemp = starCount;
			while (iTemp > 0) {
				View star = rateLayout.getChildAt(iTemp - 1);
				if (yellow > 0) {
					star.setAlpha(AppSession.defaultAlpha);
					yellow--;
				} else {
					star.setAlpha(1f);
				}
				iTemp--;
			}
		}
	}

	/**
	 * Uses the position tag that PagerCellAdapter.instantiateItem put on each page; views without
	 * a tag are ignored.
	 */
	public void PagerOnClick(android.view.View v) {
		if (v.getTag() != null) {
			if (viewPager != null) {
				int index = (Integer) v.getTag();
				viewPager.setCurrentItem(index);
			}
		}
	}

	/**
	 * Closes the topmost layer in order: success banner, booking confirmation, search layer,
	 * expanded panel, then collapsed panel. Only when none is showing does the activity handle
	 * back itself. Dismissing the banner also cancels the pending 10-second dismissal.
	 */
	public void onBackPressed() {
		if (findViewById(R.id.succeed_block) != null
				&& findViewById(R.id.succeed_block).getVisibility() == View.VISIBLE) {
			AppSession.hideSuccessBanner(context);
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
		} else {
			if (findViewById(R.id.confirm_book_layout) != null
					&& findViewById(R.id.confirm_book_layout).getVisibility() == View.VISIBLE) {
				findViewById(R.id.confirm_book_layout).setVisibility(
						View.GONE);
			} else if (searchLayout.getVisibility() == View.VISIBLE) {
				searchLayout.setVisibility(View.GONE);
			} else if (findViewById(R.id.userInfoCollapseClickZone)
					.getVisibility() == View.VISIBLE) {
				collapseUserInfo(findViewById(R.id.userInfoCollapseClickZone));
			} else if (findViewById(R.id.userInfo) != null
					&& findViewById(R.id.userInfo).getVisibility() == View.VISIBLE) {
				findViewById(R.id.userInfo).setVisibility(View.GONE);
			} else {
				AppSession.enabled = true;
				super.onBackPressed();
			}
		}
	}

	/**
	 * Zoom and position are updated even when suppressed, so searches always use the current zoom.
	 * lastCamera is replaced on every unsuppressed change, so the 0.001 test compares consecutive
	 * callbacks, and the first callback only records its position.
	 */
	public void onCameraChange(com.google.android.gms.maps.model.CameraPosition position) {
		zoom = position.zoom;
		currentLatLng = null;
		currentLatLng = new com.google.android.gms.maps.model.LatLng(position.target.latitude,
				position.target.longitude);

		// search again when the camera moved far enough
		if (!suppressCameraUpdate) {
			if (lastCamera != null) {
				currentCamera = position;
				double susceptibility = Math.abs(lastCamera.target.longitude
						- currentCamera.target.longitude)
						+ Math.abs(lastCamera.target.latitude
								- currentCamera.target.latitude);
				if (susceptibility > 0.001) {
					// do a search
					if (serviceName == null) {
						searchNearby(String.valueOf(currentCamera.target.latitude),
								String.valueOf(currentCamera.target.longitude), String
										.valueOf(zoom), categoryId, null);
					} else {
						searchNearby(String.valueOf(currentCamera.target.latitude),
								String.valueOf(currentCamera.target.longitude), String
										.valueOf(zoom), null, serviceName);
					}
				}
			}
			lastCamera = position;
		}
	}

	/**
	 * Requests high-accuracy fixes with this activity as the listener. They continue until onPause
	 * disconnects the client; onResume reconnects, which calls this again.
	 */
	public void onConnected(Bundle connectionHint) {
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
				LocationRequest.create().setPriority(
						LocationRequest.PRIORITY_HIGH_ACCURACY),
				this);
	}

	public void onConnectionFailed(
			ConnectionResult connectionResult) {
		// Shows the failure's text form to the user; no recovery is attempted.
		Toast.makeText(context, connectionResult.toString(), Toast.LENGTH_LONG).show();
	}

	public void onConnectionSuspended(int i) {
		Toast.makeText(context, "ConnectionSuspended", Toast.LENGTH_LONG).show();
	}

	/**
	 * The layout is chosen first because every later findViewById depends on which one was set.
	 * The map is then wired after the pager, title bar and search controls.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppSession.isInitialized()) {
			setContentView(R.layout.home_page_baidu);
		} else {
			setContentView(R.layout.home_page);
		}

		appUtil = AppSession.getInstance(MainActivity.this);

		// open the page requested by the intent
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("nextPageURL")) {
				String nextPageURL = b.getString("nextPageURL");
				String protocol = "popup://";
				if (!nextPageURL.startsWith(protocol)) {
					nextPageURL = protocol + nextPageURL;
				}
				AppSession.openUrl(nextPageURL, context, null);
			}
		}

		AppSession.fetchMessengerUpdates(MainActivity.this);
		badgeListener = new MainBadgeListener(this);
		loadCategories();

		pagerContainer = (PagerContainer) findViewById(R.id.pager_container);
		pagerContainer.setAutoSection(true);// pager
		categoryTitles = getResources().getStringArray(R.array.signin_string_array);
		viewPager = pagerContainer.getViewPager();// pager

		DisplayMetrics metrics = new DisplayMetrics();// pager
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Pager, title box and search title each take one third of the screen width, for example
		// 360px on a 1080px-wide display.
		int frameSize = Math.round(metrics.widthPixels / 3.0f);
		viewPager.getLayoutParams().width = frameSize; // pager
		titleBox = findViewById(R.id.titleBox);// pager
		titleBox.getLayoutParams().width = frameSize;
		findViewById(R.id.searchTitleBox).getLayoutParams().width = frameSize;

		PagerCellAdapter pagerAdapter = new PagerCellAdapter();
		viewPager.setAdapter(pagerAdapter); // pager
		// Keeps three pages on each side alive and does not clip children, so neighbouring icons
		// stay drawn beside the narrow pager. The pager starts on the second icon.
		viewPager.setOffscreenPageLimit(3);// pager
		viewPager.setClipChildren(false);
		viewPager.addOnPageChangeListener(new MainPageChangeListener(this));// pager
		viewPager.setCurrentItem(1);// pager

		// header
		((TitleBarView) findViewById(R.id.title_bar_view))
				.setLeftButtonOnClickListener(new MainMenuClickListener(this));
		((TitleBarView) findViewById(R.id.title_bar_view)).setPopupIconVisibility(View.VISIBLE);
		View leftBtn = ((TitleBarView) findViewById(R.id.title_bar_view)).getLeftButton();
		View rightBtn = ((TitleBarView) findViewById(R.id.title_bar_view)).getRightButton();
		int padding = (int) AppSession.scaleDp(5, context);
		leftBtn.setPadding(padding, padding, padding, padding);
		rightBtn.setPadding(padding, padding, padding, padding);

		// map function
		findViewById(R.id.geolocationBtn).setOnClickListener(new LocationClickListener(this));
		findViewById(R.id.nearest_btn).setOnClickListener(new CameraClickListener(this));

		((MapContainer) findViewById(R.id.mapContainer))
				.setDispatchTouchEventListener(touchListener);

		// searching
		searchLayout = findViewById(R.id.searchLayout);
		searchLayout.setOnClickListener(new ClearSearchClickListener(this));
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
		((TitleBarView) findViewById(R.id.title_bar_view))
				.setRightButtonOnClickListener(new ShowKeyboardClickListener(this));
		findViewById(R.id.bottom_bar_searching_close_btn).setOnClickListener(
				new ResetSearchClickListener(this));

		appUtil.checkLocationSettings(this, requestCode);

		// On the Baidu path, compass, tilt and rotation are turned off. A location is requested
		// and the loading overlay stays until BaiduLocationListener hides it on a fix.
		if (AppSession.isInitialized()) {
			baiduMapView = (MapView) findViewById(R.id.bmapView);
			baiduMap = baiduMapView.getMap();
			baiduMap.setOnMapStatusChangeListener(baiduMapStatusListener);
			baiduMap.setOnMarkerClickListener(baiduMarkerClickListener);
			UiSettings uis = baiduMap.getUiSettings();
			uis.setCompassEnabled(false);
			uis.setOverlookingGesturesEnabled(false);
			uis.setRotateGesturesEnabled(false);
			baiduMapHelper = new LocationHelper();
			baiduMapHelper.requestLocation(context, mapCallback);
			AppSession.showLoading(context);
		} else {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}

	}

	public void onDestroy() {

		// The image cache is cleared before the superclass tears down.
		ImageDownloader.clearCache(MainActivity.this);

		super.onDestroy();
		if (AppSession.isInitialized()) {
			if (locationClient != null) {
				locationClient.stop();
			}
			if (baiduMap != null) {
				baiduMap.setMyLocationEnabled(false);
			}
			if (baiduMapView != null) {
				baiduMapView.onDestroy();
				// Nulling the view makes BaiduLocationListener ignore any fix that arrives after
				// destruction.
				baiduMapView = null;
			}
		}
	}

	public void onLocationChanged(Location location) {
		currentLatLng = null;
		currentLatLng = new com.google.android.gms.maps.model.LatLng(location.getLatitude(),
				location.getLongitude());
		// A fix of exactly 0,0 is treated as unusable, and updates are requested again.
		if (location.getLatitude() == 0 && location.getLongitude() == 0) {
			// retry
			LocationRequest locationRequest = LocationRequest
					.create().setPriority(
							LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationServices.FusedLocationApi
					.requestLocationUpdates(googleApiClient, locationRequest,
							MainActivity.this);
		} else if (googleMap != null) {
			// A fix that arrives before the map is ready is only stored. locationCentered stays
			// false, so the first fix after onMapReady still centres the camera.
			if (moveToLocation) {
				moveToLocation = false;
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, defaultZoom));
			} else {
				if (!locationCentered) {
					locationCentered = true;
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, defaultZoom));
				}
			}
		}

	}

	/**
	 * Stores the map and attaches this activity's marker and camera callbacks; before this runs,
	 * onLocationChanged and searchNearby skip the Google map.
	 */
	public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
		googleMap = map;
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnCameraChangeListener(this);
		googleMap.setIndoorEnabled(false);
	}

	/**
	 * Looks up the result index through markerIndexMap. Returning true consumes the click, so the
	 * map does not centre on the marker or open its default info window.
	 */
	public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
		showUserInfo((ContentValues) searchResults.get(markerIndexMap
				.getAsInteger(marker.getId())));
		return true;
	}

	public void onPause() {
		// Unregisters before super.onPause, mirroring onResume, which registers before
		// super.onResume.
		unregisterReceiver(locationReceiver);
		super.onPause();
		if (AppSession.isInitialized()) {
			baiduMapView.onPause();
		} else {
			// Disconnecting stops the fused location updates requested in onConnected.
			googleApiClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		// The filter is built once and reused across resumes; registering again with the same
		// receiver follows each unregister in onPause.
		if (locationFilter == null) {
			locationFilter = new IntentFilter();
			locationFilter.addAction("popup.location");
		}
		registerReceiver(locationReceiver, locationFilter);
		super.onResume();
		if (AppSession.isInitialized()) {
			baiduMapView.onResume();
		} else {
			googleApiClient.connect();
		}
	}

}
