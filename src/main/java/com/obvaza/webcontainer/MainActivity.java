/*
 * Hosts the app's single WebView, loads the configured server page and bridges it to native
 * features. onCreate first sets up the WebView and the japp bridge, then asks for location
 * permission. When that permission is already held, it logs the last line of the gps.data file,
 * opens the file for appending and starts a JGPSTracker shared with the bridge. Camera captures
 * started from the page write into a temporary cache file, and onActivityResult records the
 * outcome in JConfig and starts an upload. MyWebViewClient keeps the configured host inside the
 * WebView and hands other links to external apps.
 */
package com.obvaza.webcontainer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    Object MAIN_ACTIVITY = null;
    WebView webview_root = null;
    WebSettings webSettings = null;
    JRequestPermission jRequestPermission = null;
    JGPSTracker jgpsTracker = null;
    JJavaScript javaScriptInterface = null;
    PrintStream gpsPrintStream = null;



    // Image
    static final int REQUEST_IMAGE_CAPTURE = 1;
    File createdFile = null;
    String currentPhotoPath;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Stores the application context, which outlives this activity, in the shared static.
        JConfig.context = this.getApplicationContext();

        webview_root = findViewById(R.id.webview_root);
        // Passing true also clears the disk cache, so each launch fetches the page fresh.
        webview_root.clearCache(true);
        webSettings = webview_root.getSettings();
        // Must run before the location block below, because it creates javaScriptInterface, which
        // that block dereferences.
        webViewInit();

        jRequestPermission = new JRequestPermission();
        if (!JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED) {
            jRequestPermission.locationPermission(this);
        }

        // The permission request is asynchronous, so on a first grant this flag is still false
        // here; the tracker is only created by a later onCreate, once the callback has set the
        // static flag.
        if (JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED) {

            // Print the last recorded GPS line from the previous session
            try{
                FileInputStream fis = openFileInput("gps.data");
                BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                String nextLine = r.readLine();
                String LINE = null;
                // Keeps only the last line read; LINE stays null for an empty file, and a missing
                // file throws inside the try and is ignored.
                while(nextLine!=null){
                    LINE = nextLine;
                    nextLine = r.readLine();
                }
                System.out.println("XXXXXXXXXXXXXXXXXXX"+LINE+"XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
                r.close();
                fis.close();
            }catch(Exception eee){

            }



            try{
                // MODE_APPEND keeps earlier sessions' lines. If opening fails, the stream stays
                // null and fixes are simply not written.
                FileOutputStream fos = openFileOutput("gps.data", Context.MODE_APPEND);
                gpsPrintStream = new PrintStream(fos);
            }catch(Exception eee){

            }


            jgpsTracker = new JGPSTracker(this);
            jgpsTracker.setGPSDataFileOutputStream(gpsPrintStream);
            javaScriptInterface.setJgpsTracker(jgpsTracker);
            // Registers for GPS updates and seeds the cached fix that the bridge reads.
            jgpsTracker.getLocation();
        }

    }


    @SuppressLint("SetJavaScriptEnabled")
    private void webViewInit() {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webview_root.setWebViewClient(new MyWebViewClient());

        javaScriptInterface = new JJavaScript(this, this);
        // Page scripts reach the bridge methods under this name, for example
        // japp.getCurrentLocation().
        webview_root.addJavascriptInterface(javaScriptInterface, "japp");

        System.out.println("--------------------System Connected::" + 200);

        webview_root.loadUrl(JConfig.HOST_SERVER);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (jgpsTracker != null) {
            // Unregisters location updates and closes the gps.data stream.
            jgpsTracker.stopUsingGPS();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled, and it only updates the static flag; it does not
        // create a tracker.
        if (requestCode == jRequestPermission.REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED = true;
            } else {
                JRequestPermission.REQUEST_LOCATION_PERMISSION_GRANTED = false;
            }
        }
    }


    /**
     * Resolves a camera app, creates a cache file and hands the camera a FileProvider URI for it
     * through EXTRA_OUTPUT. If the file can't be created, or no camera app resolves, status
     * becomes 1 and the capture is still launched. Any exception, such as startActivityForResult
     * finding no activity, leaves status at 0.
     */
    public void dispatchTakePictureIntent() {
        JConfig.CAMERA_IMAGE_STATUS = 0;

        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // Cleared so a path from an earlier shot is never uploaded for this one.
                createdFile = null;
                currentPhotoPath = null;
                try {
                    photoFile = createImageFile();
                    System.out.println("FFFFFFFFFFFFFFFFFFF::" + photoFile);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    System.out.println(" EXP-90244:" + ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {

                    // The authority string has to match a FileProvider declared for the app, or
                    // getUriForFile throws and the catch below leaves status 0.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.obvaza.webcontainer.fileprovider",
                            photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    createdFile = photoFile;
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } else {
                    JConfig.CAMERA_IMAGE_STATUS = 1;
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            } else {
                JConfig.CAMERA_IMAGE_STATUS = 1;
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (Exception exxx) {
            JConfig.CAMERA_IMAGE_STATUS = 0;
        }
    }

    /**
     * The name follows the pattern JDCamera_yyyyMMdd_HHmmss_ plus a unique part from
     * createTempFile, so two shots in the same second still get separate files. As a side effect
     * it sets currentPhotoPath, which onActivityResult reads.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JDCamera_" + timeStamp + "_";
        File storageDir = getCacheDir();
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upload reads currentPhotoPath, which holds the file made for this shot, or null when
        // none could be made.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Status 2 marks a successful capture before the upload starts; the upload is sent
                // under the fixed name hello-sample.jpeg.
                JConfig.CAMERA_IMAGE_STATUS = 2;
                System.out.println("----------------FILE PATH------------------");
                System.out.println("file_location::" + currentPhotoPath);
                UploadImageFile upImage = new UploadImageFile(JConfig.HOST_SERVER_API, JConfig.HOST_UPLOAD_FILE_PROCESSOR, currentPhotoPath, "hello-sample.jpeg");
                upImage.call();

            } else {
                // For a cancelled or failed capture the response records the path, for example
                // CODE:-1:path:null when no file was made.
                JConfig.CAMERA_IMAGE_STATUS = 3;
                JConfig.CAMERA_IMAGE_RESPONSE = "CODE:-1:path:" + currentPhotoPath;
                createdFile = null;
            }
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; at its start it asks before finishing. Returning
        // true consumes the key in both cases.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webview_root.canGoBack()) {
                webview_root.goBack();
            } else {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit!").setMessage("Are you sure you want to close?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton("No", null).show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class WebViewInit extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {


        }
    }

    // Keeps the app's own host inside the WebView and opens other links externally
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Hosts are compared exactly, ignoring case, so a subdomain of the configured host
            // counts as external, and a URL with no host, such as mailto:, also goes to an
            // external app.
            String host = request.getUrl().getHost();
            if (host != null && host.equalsIgnoreCase(JConfig.HOST_NAME)) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link; the page stays as it is.
            }
            // Returning true stops the WebView from loading the URL, whether or not an external
            // app took it.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The errors of a missing connection: the host can't be looked up or reached.
            if (error.getErrorCode() == ERROR_HOST_LOOKUP || error.getErrorCode() == ERROR_CONNECT) {
                // The numeric error code is appended directly to the message text.
                Toast.makeText(MainActivity.this, "Please check internet connection" + error.getErrorCode(), Toast.LENGTH_LONG).show();
            }
        }
    }

}
