/*
 * Tests the location side of MainActivity under Robolectric: permission requests, the GPS tracker,
 * and what the bridge and the gps.data file hold after simulated fixes. The grant flags are static
 * fields of JRequestPermission, so they are cleared around every test. The first test sends fixes
 * through the shadow LocationManager and reads them back from the page bridge, from the file, and
 * from the console output of a second activity launch. The other two tests check the request codes
 * and how permission results set the flags.
 */
package com.obvaza.webcontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, because the static flags would otherwise carry over
     * between tests.
     */
    @Before
    @After
    public void resetGrantFlags() {
        JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED = false;
        JRequestPermission.REQUEST_WRITE_PERMISSION_GRANTED = false;
    }

    /**
     * Fetches the bridge from the activity's WebView and parses its location JSON, which holds LAT
     * and LNG.
     */
    private static JSONObject currentLocation(MainActivity activity) throws Exception {
        WebView webView = activity.findViewById(R.id.webview_root);
        JJavaScript japp = (JJavaScript) shadowOf(webView).getJavascriptInterface("japp");
        return new JSONObject(japp.getCurrentLocation());
    }

    /**
     * Builds a GPS fix with accuracy 5; time is in milliseconds.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(time);
        // Elapsed realtime is in nanoseconds, so 1000 ms becomes 1,000,000,000 ns; keeping both
        // clocks in step means a later fix is later on both.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }

    @Test
    public void gpsFixesReachThePageAndGpsData() throws Exception {
        // Permission and provider are set before the activity is built, because canGetLocation is
        // checked right after setup.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.jgpsTracker.canGetLocation());
        // Two fixes in time order; the page should show only the second, while the file should
        // hold both.
        shadowOf(locationManager).simulateLocation(fix(10.5, 20.25, 1000));
        shadowOf(locationManager).simulateLocation(fix(11.5, 21.25, 5000));
        // Delivers the location callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject location = currentLocation(activity);
        assertEquals(11.5, location.getDouble("LAT"), 0);
        assertEquals(21.25, location.getDouble("LNG"), 0);
        List<String> lines = Files.readAllLines(activity.getFileStreamPath("gps.data").toPath());
        // One line per fix in the form latitude:longitude:accuracy; accuracy 5f prints as 5.0.
        assertEquals(List.of("10.5:20.25:5.0", "11.5:21.25:5.0"), lines);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out with autoflush, so whatever the second launch prints is there for
        // the assertion.
        System.setOut(new PrintStream(printed, true));
        try {
            // A second launch in the same app data; its printed output is checked for the last
            // stored line.
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            // Restored in finally, so a failed launch doesn't leave output captured for later
            // tests.
            System.setOut(out);
        }
        // The last fix appears in the output between runs of X characters.
        assertTrue(printed.toString().contains("XXXXXXXXXXXXXXXXXXX11.5:21.25:5.0XXXX"));
    }

    @Test
    public void withoutPermissionItAsksForFineLocation() throws Exception {
        // No permission is granted here, so setup should ask for fine location.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 9999 is the code the activity uses for the location request; the results below are
        // delivered with it.
        assertEquals(9999, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        JSONObject location = currentLocation(activity);
        // Without any fix, the bridge reports 0 for both coordinates.
        assertEquals(0, location.getDouble("LAT"), 0);
        assertEquals(0, location.getDouble("LNG"), 0);

        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Results are delivered by hand, and the flag follows the latest one, so a denial after a
        // grant clears it.
        activity.onRequestPermissionsResult(9999, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(9999, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED);
    }

    @Test
    public void writePermissionAsksWhenNotHeldElseRecordsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not yet held: writePermission asks with code 7777 and leaves the flag false.
        new JRequestPermission().writePermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7777, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(JRequestPermission.REQUEST_WRITE_PERMISSION_GRANTED);

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is held, the same call sets the flag and makes no request.
        new JRequestPermission().writePermission(activity);
        assertTrue(JRequestPermission.REQUEST_WRITE_PERMISSION_GRANTED);
    }
}
