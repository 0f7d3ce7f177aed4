/*
 * A map screen where the user picks a point and returns it to the caller.
 * AppSession.isInitialized() chooses the back end for the whole activity: a Baidu MapView with a
 * location helper, or a Google map fragment with a fused-location client. The start point comes
 * from intent extras; with none, the device location is requested. The locate button, touch
 * handling and save button are handled by small listener classes, and saving ends in
 * finishWithMapCenter, which puts the map center into the result intent.
 */
package ralvilin.popup.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.LocationHelper;
import ralvilin.popup.function.MapContainer;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

public class PopLocationActivity extends android.support.v4.app.FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {
    GoogleMap googleMap;
    GoogleApiClient googleApiClient;
    CameraPosition cameraPosition;
    /**
     * Read and cleared in onLocationChanged: when set and a camera position exists, the next fix
     * animates the camera there.
     */
    boolean pendingAnimate = false;
    /**
     * Latest Google-mode target, from the extras or a fix; onMapReady moves there if the map
     * arrived later.
     */
    private LatLng lastLatLng;
    /**
     * Zoom used for every Google camera move; baiduZoom plays the same role for the Baidu map.
     */
    private float zoom = 17.0f;
    float baiduZoom = 18.8f;
    LocationHelper locator;
    AppSession popHelper;
    Context context;
    /**
     * Start point from the extras. Both exactly 0.0 is read as no start point and triggers
     * locating instead.
     */
    private double latitude = 0.0d;
    private double longitude = 0.0d;
    /**
     * Optional start point already in Baidu coordinates; used instead of converting
     * latitude/longitude when bdLongitude is non-zero.
     */
    private double bdLatitude = 0.0d;
    private double bdLongitude = 0.0d;
    BaiduMap baiduMap;
    private LocationClient locationClient;
    public BaiduLocationListener baiduLocationListener = new BaiduLocationListener();
    /**
     * Passed to LocationHelper in startLocating to receive the fix.
     */
    LocationHelper.LocationCallback locationCallback = new PopLocationBroadcaster(this);
    /**
     * Built on the first onResume and reused for each later registration.
     */
    private IntentFilter intentFilter = null;
    /**
     * Registered in onResume and unregistered in onPause, so it gets "popup.location" broadcasts
     * only while the screen is in the foreground.
     */
    private BroadcastReceiver locationReceiver = new MapLocationReceiver(this);
    /**
     * While true, onCameraChange keeps the old cameraPosition, so the saved point ignores camera
     * moves.
     */
    boolean cameraLocked = false;
    private MapView mapView;
    private String imageDir;

    /**
     * Handles a Baidu SDK fix: shows the location dot with the fix's radius as accuracy, animates
     * to it at baiduZoom, stops the client so the fix is taken once, and hides the loading
     * indicator. A null fix, or a null mapView as in Google mode, is ignored.
     */
    public final class BaiduLocationListener implements BDLocationListener {
        @Override
        public final void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation != null && PopLocationActivity.this.mapView != null) {
                PopLocationActivity.this.baiduMap.setMyLocationData(new MyLocationData.Builder().accuracy(bdLocation.getRadius()).direction(100.0f).latitude(bdLocation.getLatitude()).longitude(bdLocation.getLongitude()).build());
                PopLocationActivity.this.baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new com.baidu.mapapi.model.LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()), PopLocationActivity.this.baiduZoom));
                // With no client, nothing is stopped and the rest still runs.
                if (PopLocationActivity.this.locationClient != null) {
                    PopLocationActivity.this.locationClient.stop();
                }
                PopLocationActivity.this.popHelper.hideLoading(PopLocationActivity.this.context);
            }
        }
    }

    /**
     * Requests a fix from a new LocationHelper on each call, with results going to
     * locationCallback, and shows the loading indicator until some code calls hideLoading.
     */
    final void startLocating() {
        this.locator = new LocationHelper();
        this.locator.requestLocation(this.context, this.locationCallback);
        this.popHelper.showLoading(this.context);
    }

    // Returns the current map center to the caller and closes the screen
    static void finishWithMapCenter(PopLocationActivity activity) {
        // Baidu mode returns both the raw map center as bdLatitude/bdLongitude and its
        // mirrorCoordinates value as latitude/longitude.
        if (AppSession.isInitialized()) {
            Bundle bundle = new Bundle();
            MapStatus mapStatus = activity.baiduMap.getMapStatus();
            bundle.putDouble("bdLatitude", mapStatus.target.latitude);
            bundle.putDouble("bdLongitude", mapStatus.target.longitude);
            com.baidu.mapapi.model.LatLng latLng = AppSession.mirrorCoordinates(mapStatus.target.latitude, mapStatus.target.longitude);
            bundle.putDouble("latitude", latLng.latitude);
            bundle.putDouble("longitude", latLng.longitude);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The caller receives RESULT_OK and these extras in its activity result.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            // Google mode returns only latitude/longitude from the stored camera position. That
            // position is null until the map reports its first camera change, and a save before
            // then does nothing.
            if (activity.cameraPosition == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", activity.cameraPosition.target.latitude);
            bundle.putDouble("longitude", activity.cameraPosition.target.longitude);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Stores every camera position unless cameraLocked is set; this value is what Google mode
     * saves.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (!this.cameraLocked) {
            this.cameraPosition = cameraPosition;
        }
    }

    /**
     * Runs after the Google client connects in onResume. With no start point it requests
     * high-accuracy fused updates, delivered to onLocationChanged; otherwise it keeps the start
     * point and moves there if the map already exists.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (this.latitude == 0.0d && this.longitude == 0.0d) {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), this);
            return;
        }
        this.lastLatLng = new LatLng(this.latitude, this.longitude);
        // Before onMapReady there is no map yet; onMapReady moves to lastLatLng then.
        if (this.googleMap == null) {
            return;
        }
        // moveCamera jumps without animation.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.lastLatLng, this.zoom));
    }

    /**
     * Shows the failure as a long toast with the result's text.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this.context, connectionResult.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this.context, "ConnectionSuspended", Toast.LENGTH_LONG).show();
    }

    /**
     * Order matters: the layout is set first, then popHelper and context, because the view lookups
     * and startLocating below need them.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout follows the same AppSession check used everywhere here, so the views looked
        // up below must exist in the chosen layout.
        setContentView(AppSession.isInitialized() ? View.inflate(this, R.layout.pop_location_baidu, null) : View.inflate(this, R.layout.pop_location, null));
        this.popHelper = AppSession.getInstance(this);
        this.context = this;
        // Image folder on external storage under the app's package, created with its parents when
        // absent.
        this.imageDir = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files/image";
        File file = new File(this.imageDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Both plain keys must be present or all the extras are ignored. latitude and
            // longitude arrive as strings and are parsed; the Baidu pair arrives as doubles.
            if (extras != null && extras.containsKey("latitude") && extras.containsKey("longitude")) {
                this.latitude = Double.valueOf(extras.getString("latitude")).doubleValue();
                this.longitude = Double.valueOf(extras.getString("longitude")).doubleValue();
                if (extras.containsKey("bdLatitude")) {
                    this.bdLatitude = extras.getDouble("bdLatitude");
                }
                if (extras.containsKey("bdLongitude")) {
                    this.bdLongitude = extras.getDouble("bdLongitude");
                }
            }
        }
        findViewById(R.id.geolocationBtn).setOnClickListener(new LocateButtonListener(this));
        ((MapContainer) findViewById(R.id.mapContainer)).setDispatchTouchEventListener(this.touchListener);
        findViewById(R.id.save_btn).setOnClickListener(new SaveLocationClickListener(this));
        if (AppSession.isInitialized()) {
            this.mapView = (MapView) findViewById(R.id.bmapView);
            this.baiduMap = this.mapView.getMap();
            UiSettings uiSettings = this.baiduMap.getUiSettings();
            uiSettings.setCompassEnabled(false);
            uiSettings.setOverlookingGesturesEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            // No start point: locate the device and leave the map at its default view until a fix
            // arrives.
            if (this.latitude == 0.0d && this.longitude == 0.0d) {
                startLocating();
                return;
            }
            com.baidu.mapapi.model.LatLng latLng;
            // Only bdLongitude is tested. For example, extras with bdLatitude 31.2 and bdLongitude
            // 121.5 are used as they are, and the plain pair is not converted.
            if (this.bdLongitude != 0.0d) {
                latLng = new com.baidu.mapapi.model.LatLng(this.bdLatitude, this.bdLongitude);
            } else {
                latLng = AppSession.convertToBaidu(this.latitude, this.longitude);
            }
            this.baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, this.baiduZoom));
            return;
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        this.googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the fix in lastLatLng for onMapReady in case the map is not ready yet. With no camera
     * position the map jumps to the fix; after that a fix moves the camera only while
     * pendingAnimate is set, and each request is used once.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.lastLatLng = null;
        this.lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (this.googleMap == null) {
            return;
        }
        if (this.cameraPosition == null) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.lastLatLng, this.zoom));
        } else if (this.pendingAnimate) {
            this.pendingAnimate = false;
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(this.lastLatLng, this.zoom));
        }
    }

    /**
     * Keeps the map, turns off rotate, tilt, indoor maps and the indoor level picker, and
     * registers this activity for camera changes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setIndoorEnabled(false);
        // A start point or fix that came before the map was ready is shown now.
        if (this.lastLatLng != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.lastLatLng, this.zoom));
        }
    }

    /**
     * Mirrors onResume: the receiver is unregistered, then the pause goes to the Baidu MapView, or
     * the Google client is disconnected.
     */
    @Override
    public void onPause() {
        unregisterReceiver(this.locationReceiver);
        super.onPause();
        if (AppSession.isInitialized()) {
            this.mapView.onPause();
        } else {
            this.googleApiClient.disconnect();
        }
    }

    /**
     * The receiver registration pairs with the unregister in onPause, and the resume goes to the
     * Baidu MapView, or the Google client connects, which leads to onConnected.
     */
    @Override
    protected void onResume() {
        if (this.intentFilter == null) {
            this.intentFilter = new IntentFilter();
            this.intentFilter.addAction("popup.location");
        }
        registerReceiver(this.locationReceiver, this.intentFilter);
        super.onResume();
        if (AppSession.isInitialized()) {
            this.mapView.onResume();
        } else {
            this.googleApiClient.connect();
        }
    }

    /**
     * Attached to the map container in onCreate; it is created when the activity is constructed,
     * so it is ready by then.
     */
    private MapContainer.OnDispatchTouchListener touchListener = new MapTouchListener(this);
}
