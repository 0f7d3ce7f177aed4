/*
 * Drives the location picker from the add-pop form with Robolectric. hostAt grants both location
 * permissions and feeds the shadow LocationManager a GPS fix. The main test goes form → picker →
 * form twice, checking which fix becomes the camera centre and what the form shows once the picker
 * returns. The static fixes counter is shared by every hostAt call, so each fix carries a later
 * time than the one before. The second test checks only that saving before the camera has a centre
 * leaves the picker open.
 */
package ralvilin.popup.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ralvilin.popup.main.AddPopTest.returnTo;

public class PopLocationTest extends PopupTestCase {

    /**
     * Static and never reset; it only has to keep growing, so that each fix's time stamp is later
     * than any earlier one.
     */
    private static long fixes;

    /** The device is at this point: location granted, a fix given. */
    void hostAt(double lat, double lng) {
        // The permissions are granted on the application shadow before the fix is simulated, so
        // the fix arrives with location already allowed.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Adding the pre-incremented counter to the clock keeps two fixes made in the same
        // millisecond apart: the first call adds 1 and the second adds 2, so a later fix is never
        // stamped at or before an earlier one.
        location.setTime(System.currentTimeMillis() + ++fixes);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void theMapCentreGoesBackToTheForm() throws Exception {
        signInApp("Mia", "Pop");
        AppSession.setStringPref(app, "categories", "[]");
        AddPopActivity form = launch(new Intent(app, AddPopActivity.class));

        // no location yet: the picker starts where the device is
        hostAt(25.0478, 121.5170);
        form.findViewById(R.id.selectLocation).performClick();
        // peekNextStartedActivityForResult reads the intent the form started without consuming it;
        // the form has no point yet, so the intent has no latitude extra.
        Intent open = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertFalse(open.hasExtra("latitude"));
        PopLocationActivity picker = launch(open);
        // cameraPosition stays null until the map has a centre, so the test polls instead of
        // reading it at once.
        waitFor(() -> picker.cameraPosition != null);
        assertEquals(25.0478, picker.cameraPosition.target.latitude, 1e-9);

        // later fixes leave the map alone; "my location" goes to the next one
        hostAt(25.1, 121.6);
        // Running the main looper's queued work makes sure the 25.1 fix has been delivered before
        // the assert shows the camera still at 25.0478.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.0478, picker.cameraPosition.target.latitude, 1e-9);
        // After the my-location tap, only the next fix (25.2) moves the camera, and the wait below
        // checks the exact latitude.
        picker.findViewById(R.id.geolocationBtn).performClick();
        hostAt(25.2, 121.7);
        waitFor(() -> picker.cameraPosition.target.latitude == 25.2);

        picker.findViewById(R.id.save_btn).performClick();
        returnTo(form, picker);
        assertEquals(25.2, form.serviceInfo.latitude, 1e-9);
        assertEquals(121.7, form.serviceInfo.longitude, 1e-9);
        assertEquals(View.VISIBLE, form.findViewById(R.id.mapContainer).getVisibility());
        // The label rounds to three decimals, so 25.2 and 121.7 show as "25.200, 121.700".
        assertEquals("25.200, 121.700", MyPopsTest.text(form.getWindow().getDecorView(), R.id.locationTextView));

        // picked again: the picker starts at the form's point and gives it back unmoved
        form.findViewById(R.id.selectLocation).performClick();
        open = shadowOf(form).peekNextStartedActivityForResult().intent;
        // The second open carries the form's point as a string extra, "25.2", so the picker starts
        // there instead of at a fix.
        assertEquals("25.2", open.getStringExtra("latitude"));
        PopLocationActivity again = launch(open);
        waitFor(() -> again.cameraPosition != null);
        // Saving without moving the map returns the same point, which the two asserts below
        // confirm.
        again.findViewById(R.id.save_btn).performClick();
        returnTo(form, again);
        assertEquals(25.2, form.serviceInfo.latitude, 1e-9);
        assertEquals(121.7, form.serviceInfo.longitude, 1e-9);
    }

    @Test
    public void aSaveBeforeTheMapHasACentreKeepsThePickerOpen() throws Exception {
        PopLocationActivity picker = launch(new Intent(app, PopLocationActivity.class));
        // With no fix and no extras, cameraPosition is still null at this tap, and the picker must
        // not finish.
        picker.findViewById(R.id.save_btn).performClick();
        assertFalse(picker.isFinishing());
    }
}
