/*
 * Runs the path from camera to upload end to end: a real MainActivity under Robolectric, a local
 * HTTP portal that stores uploads in a temporary folder, and the page's bridge object taken from
 * the WebView. Each test asks the bridge for a photo, acts as the camera by writing bytes to the
 * activity's photo path and delivering a result, then polls the bridge's status getters until the
 * upload settles. Setup points JConfig's static server address at the local portal. Teardown
 * restores it and resets the static camera and upload results, because those fields outlive a
 * single test. One test calls UploadImageBytes directly, once against the portal and once against
 * a closed port.
 */
package com.obvaza.webcontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    /**
     * Each test gets a fresh folder, so files stored in one test can't satisfy assertions in
     * another; cancelledCameraUploadsNothing relies on it starting empty.
     */
    @Rule
    public TemporaryFolder stored = new TemporaryFolder();

    /**
     * Read before setup overwrites the static field, so stopPortal can put the value back.
     */
    private final String defaultApi = JConfig.HOST_SERVER_API;
    private PortalServer portal;
    private MainActivity activity;
    private JJavaScript japp;

    @Before
    public void startPortalAndApp() throws Exception {
        // The portal binds a free loopback port and writes uploaded files into this folder.
        portal = new PortalServer(stored.getRoot().toPath());
        // Set before the activity is built, so the app's uploads go to this portal.
        JConfig.HOST_SERVER_API = portal.address();
        // The device's camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers that activity for image-capture intents, so the shadow package manager can
        // resolve a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider caches the folders of the first test's data dir; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it can only be reached by reflection; clearing
        // it makes FileProvider read the current test's paths again.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivityForResult(); // the location permission request
        WebView webView = activity.findViewById(R.id.webview_root);
        // The bridge object the page calls, used here in place of running JavaScript.
        japp = (JJavaScript) shadowOf(webView).getJavascriptInterface("japp");
    }

    @After
    public void stopPortal() {
        portal.close();
        JConfig.HOST_SERVER_API = defaultApi;
        // These fields are static; without the reset a later test would start with this test's
        // outcome.
        JConfig.CAMERA_IMAGE_STATUS = 0;
        JConfig.CAMERA_IMAGE_RESPONSE = "";
        JConfig.UPLOAD_IMAGE_STATUS = 0;
        JConfig.UPLOAD_IMAGE_RESPONSE = "";
    }

    /** The page starts the camera, the camera writes the photo and answers with the result. */
    private Intent takePhoto(byte[] photo, int result) throws Exception {
        // Calls the bridge as the page would; the activity should then start an image-capture
        // activity for a result.
        japp.captureImageFromCamera();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // The bytes go to the path the activity chose for the camera, before the result arrives.
        Files.write(new File(activity.currentPhotoPath).toPath(), photo);
        // Delivers the result with no data intent, so the photo exists only on disk.
        shadowOf(activity).receiveResult(started, result, null);
        return started;
    }

    private void awaitUpload() throws InterruptedException {
        // Gives up after ten seconds, so a stuck upload fails the later assertions instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 10_000;
        while (japp.getUploadImageStatus() == 1 && System.currentTimeMillis() < end) {
            // Drains tasks queued on the main looper, which Robolectric doesn't run while the test
            // thread is busy; the sleep gives the upload time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void photoIsUploadedToThePortal() throws Exception {
        // The bytes include CR LF, two dashes and a zero byte, the kind of content multipart
        // parsing or a charset conversion could alter, so any such slip changes the stored copy or
        // its size.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, '\r', '\n', '-', '-', 0, 1, 2, (byte) 0xFF, (byte) 0xD9};
        Intent started = takePhoto(photo, Activity.RESULT_OK);
        // The output URI handed to the camera carries the app's FileProvider authority.
        assertEquals("com.obvaza.webcontainer.fileprovider",
                ((android.net.Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // Camera status is 2 once RESULT_OK is handled, but the upload may still be running, hence
        // the wait.
        assertEquals(2, japp.getCameraImageStatus());
        awaitUpload();

        assertEquals(2, japp.getUploadImageStatus());
        // The bridge response holds the server's JSON body as a string under data, so it is parsed
        // twice.
        JSONObject reply = new JSONObject(new JSONObject(japp.getUploadImageResponse()).getString("data"));
        assertEquals("hello-sample.jpeg", reply.getString("name"));
        // The portal counts one char per byte under ISO-8859-1, so a size of 11 means all 11 bytes
        // arrived.
        assertEquals(photo.length, reply.getInt("size"));
        assertArrayEquals(photo, Files.readAllBytes(stored.getRoot().toPath().resolve("hello-sample.jpeg")));
    }

    @Test
    public void emptyPhotoIsRefused() throws Exception {
        // A zero-length file is still sent; the portal answers status 0 for an empty part.
        takePhoto(new byte[0], Activity.RESULT_OK);
        awaitUpload();
        // Upload status 3 marks the refusal, and the server's status 0 comes back inside data.
        assertEquals(3, japp.getUploadImageStatus());
        assertEquals(0, new JSONObject(new JSONObject(japp.getUploadImageResponse()).getString("data")).getInt("status"));
    }

    @Test
    public void cancelledCameraUploadsNothing() throws Exception {
        takePhoto(new byte[]{1, 2, 3}, Activity.RESULT_CANCELED);
        assertEquals(3, japp.getCameraImageStatus());
        // Even on cancel, the response records the photo path after a CODE field.
        assertEquals("CODE:-1:path:" + activity.currentPhotoPath, JConfig.CAMERA_IMAGE_RESPONSE);
        assertEquals(0, japp.getUploadImageStatus());
        // The bytes written by takePhoto never reached the portal folder.
        assertEquals(0, stored.getRoot().list().length);
    }

    @Test
    public void uploadImageBytesReportsTheServersAnswerOrTheFailure() throws Exception {
        byte[] bytes = {10, 20, 30, 40};
        // Called synchronously, without the activity: the outer status 1 belongs to the request,
        // the inner status inside data is the portal's.
        JSONObject result = new UploadImageBytes(portal.address(), JConfig.HOST_UPLOAD_FILE_PROCESSOR, bytes, "bytes.jpeg").start();
        assertEquals(1, result.getInt("status"));
        assertEquals(1, new JSONObject(result.getString("data")).getInt("status"));
        assertArrayEquals(bytes, Files.readAllBytes(stored.getRoot().toPath().resolve("bytes.jpeg")));

        int closedPort;
        // Port 0 gets any free port; closing the socket straight away leaves that port with no
        // listener, so the connection should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        result = new UploadImageBytes("http://127.0.0.1:" + closedPort, JConfig.HOST_UPLOAD_FILE_PROCESSOR, bytes, "bytes.jpeg").start();
        // A failed connection gives status -1, and since no HTTP answer came back there is no code
        // key.
        assertEquals(-1, result.getInt("status"));
        assertFalse(result.has("code"));
    }
}
