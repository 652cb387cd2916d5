/*
 * Checks, and if needed requests, storage-write and location permissions for an activity,
 * recording grants in static flags that other classes read. When a permission is already held its
 * flag is set at once. Otherwise a request is started, and for location the flag is set later by
 * MainActivity.onRequestPermissionsResult, matched through the request code.
 */
package com.obvaza.webcontainer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

class JRequestPermission {
    /**
     * Request codes are returned unchanged in the activity's permission-result callback, where
     * they identify which request completed.
     */
    final int REQUEST_WRITE_PERMISSION = 7777;
    final int REQUEST_LOCATION_PERMISSION = 9999;
    static boolean REQUEST_WRITE_PERMISSION_GRANTED = false;
    static boolean REQUEST_LOCATION_PERMISSION_GRANTED = false;

    public void writePermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
        } else {
            REQUEST_WRITE_PERMISSION_GRANTED = true;
        }
    }

    public void locationPermission(Activity activity) {
        // A request is made only when neither fine nor coarse location is held, so holding coarse
        // alone already counts as granted.
        if ((ActivityCompat.checkSelfPermission(activity.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(activity.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            REQUEST_LOCATION_PERMISSION_GRANTED = true;
        }
    }

    public void showSettingsAlert(Activity activity) {
    }


}
