/*
 * Process-wide static state shared by the activity, the JavaScript bridge and the upload code: the
 * application context, the camera and upload status codes with their response text, and the server
 * addresses the WebView loads and posts images to.
 */
package com.obvaza.webcontainer;

import android.content.Context;

public class JConfig {

    public static Context context = null;
    public static int INTERNET_STATUS = 1;
    public static int CAMERA_IMAGE_STATUS = 0;
    public static String CAMERA_IMAGE_RESPONSE = "";

    public static int UPLOAD_IMAGE_STATUS = 0;
    public static String UPLOAD_IMAGE_RESPONSE = "";


    public static final String HOST_UPLOAD_FILE_PROCESSOR = "/api/upload/image.php";

    public static final String HOST_NAME = "app-portal.example";
    public static final String HOST_SERVER = "https://app-portal.example/app";
    public static String HOST_SERVER_API = "https://app-portal.example";


}
