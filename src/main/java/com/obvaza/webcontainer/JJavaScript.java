/*
 * Methods exposed to page JavaScript through the WebView bridge, which MainActivity registers as
 * japp. They show toasts, return the cached GPS fix as JSON, start a camera capture, let the page
 * poll the camera and upload status fields held in JConfig, and open map navigation through view
 * intents.
 */
package com.obvaza.webcontainer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

public class JJavaScript {

    private Context context;
    private MainActivity activity;
    private JGPSTracker jgpsTracker = null;

    public JJavaScript(Context c, MainActivity a) {
        this.context = c;
        this.activity = a;
    }

    /**
     * The tracker is only set when MainActivity finds location permission already granted; until
     * then getCurrentLocation reports zeros.
     */
    public void setJgpsTracker(JGPSTracker jgps){
        jgpsTracker = jgps;
    }

    @JavascriptInterface
    public void makeToast(String str, boolean isLongLength) {
        Toast.makeText(context, str, isLongLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns text such as {"LAT":12.5,"LNG":77.25}; with no tracker or no fix yet, both values
     * are 0.
     */
    @JavascriptInterface
    public String getCurrentLocation(){
        JSONObject jsonObj = new JSONObject();
        System.out.println(" GPS TRACTRE OBJECT is:"+(jgpsTracker != null ? jgpsTracker.location : null));
        double LAT  =0;
        double LNG = 0;
        if(jgpsTracker != null && jgpsTracker.location!=null){
            LAT  = jgpsTracker.getLatitude();
            LNG = jgpsTracker.getLongitude();
        }
        try{
            jsonObj.put("LAT",LAT);
            jsonObj.put("LNG",LNG);
        }catch(Exception exx){}
        return jsonObj.toString();
    }

    @JavascriptInterface
    public void captureImageFromCamera(){
        // Resets the status before the capture starts, so a page polling getCameraImageStatus sees
        // 0 until onActivityResult sets 2 or 3.
        JConfig.CAMERA_IMAGE_STATUS = 0;
        Toast.makeText(context,"Camera Started",Toast.LENGTH_SHORT).show();
        activity.dispatchTakePictureIntent();
    }

    @JavascriptInterface
    public int  getCameraImageStatus(){
        return JConfig.CAMERA_IMAGE_STATUS;
    }

    @JavascriptInterface
    public int  getUploadImageStatus(){
        return JConfig.UPLOAD_IMAGE_STATUS;
    }

    @JavascriptInterface
    public String  getUploadImageResponse(){
        return JConfig.UPLOAD_IMAGE_RESPONSE;
    }

    @JavascriptInterface
    public void openGoogleMapDirection(String latitude,String longitude){
        // The page's strings are concatenated unchanged; the intent is bound to the maps app
        // package, which handles the navigation scheme.
        String strUri = "google.navigation:q="+latitude+","+longitude;
        Uri gmmIntentUri = Uri.parse(strUri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        activity.startActivity(mapIntent);
    }

    @JavascriptInterface
    public void openGoogleMapDirection(String s_lat,String s_lng,String d_lat,String d_lng){
        // Source and destination become saddr and daddr query parameters; no package is set, so
        // any app that views this URL may open it.
        String mapIntentURI= "http://maps.google.com/maps?saddr="+s_lat+","+s_lng+"&daddr="+d_lat+","+d_lng;
        Toast.makeText(context,"MAP:"+mapIntentURI,Toast.LENGTH_SHORT).show();
        Uri gmmIntentUri = Uri.parse(mapIntentURI);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        activity.startActivity(mapIntent);
    }


}
