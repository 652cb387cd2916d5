/*
 * Wraps the platform LocationManager as its own listener. getLocation checks the GPS and network
 * providers; when GPS is on and the shared location-permission flag is set, it registers for GPS
 * updates (1000 ms minimum interval, 0.5 m minimum distance) and seeds the cached fix from the
 * last known one. Each later fix replaces the cached location and, when a print stream was
 * supplied, is appended to it as latitude:longitude:accuracy. The getters read that cached fix.
 * stopUsingGPS closes the stream and unregisters, but does nothing unless getLocation has already
 * set locationManager.
 */
package com.obvaza.webcontainer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.PrintStream;

public final class JGPSTracker implements LocationListener {

    private final Context mContext;
    private static final long MIN_TIME_BW_UPDATES = 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0.5f;
    public boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Set to true when either provider is enabled, even when only the network provider is on and
     * no updates get registered; nothing shown resets it to false.
     */
    boolean canGetLocation = false;
    /**
     * Written by getLocation and onLocationChanged and read directly by JJavaScript; null until a
     * fix is known.
     */
    Location location;
    double latitude;
    double longitude;
    protected LocationManager locationManager;
    PrintStream printStream = null;

    public JGPSTracker(Context context) {
        this.mContext = context;
    }

    public Location getLocation() {
        try {

            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, nothing is registered and the method returns whatever
            // location already held.
            if (!isGPSEnabled && !isNetworkEnabled) {

            } else {
                this.canGetLocation = true;
                // Cleared before registering, so with GPS off or the permission flag false the
                // method returns null even if an earlier fix existed.
                location = null;
                if (isGPSEnabled && JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED) {
                    try {
                        // Without an explicit Looper, callbacks arrive on the calling thread's
                        // looper, which is the main thread when called from MainActivity.onCreate.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        System.out.println("------------------LOCATION MANAGED HAS BEEN REGUSTRED");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if(location!=null){
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }

                        }
                    } catch (Exception e) {
                    }
                }
                if (location != null) {
                    System.out.println("---------------------------------GET LOCATION FUNCTION::"+location.getAccuracy());
                } else {
                    System.out.println("----------------------------------LOcation Null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            if(printStream!=null){
                try {
                    printStream.close();
                }catch (Exception ee){}
            }
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Refreshes from the cached fix when there is one; otherwise returns the last stored value,
     * 0.0 before any fix.
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * The tracker takes over the stream: stopUsingGPS closes it. A null stream is allowed, because
     * the println in onLocationChanged then throws and the exception is swallowed.
     */
    public void setGPSDataFileOutputStream(PrintStream ps){
        printStream = ps;
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location!=null) {
            this.location = location;
            try{
                // One line per fix, for example 12.5:77.25:8.0 for latitude 12.5, longitude 77.25
                // and accuracy 8 m.
                printStream.println(location.getLatitude()+":"+location.getLongitude()+":"+location.getAccuracy());
            }catch(Exception eee){

            }
            System.out.println("--------------------------------------New LOcation:" + location.getLatitude()+"::"+location.getLongitude()+"::"+location.getAccuracy());
        }else{
            System.out.println("--------------------------------------on LOcation Changed is Null");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        System.out.println("------------------Provider ENabled::"+provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}
