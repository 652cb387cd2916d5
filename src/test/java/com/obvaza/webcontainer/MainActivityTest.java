/*
 * Tests MainActivity's WebView shell under Robolectric: the first load, the japp bridge's toast
 * and map methods, the WebViewClient's link routing and error handling, and the back key. Each
 * test builds a fresh activity and checks the started activities, toasts and dialogs that the
 * shadows record. No real page loads here. Instead the WebViewClient callbacks are called
 * directly, with small WebResourceRequest and WebResourceError objects built at the end of the
 * class.
 */
package com.obvaza.webcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private ShadowActivity shadowActivity;
    private JJavaScript japp;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview_root);
        // The shadow records loads, registered interfaces and back navigation, which the tests
        // read instead of rendering anything.
        shadowWebView = Shadows.shadowOf(webView);
        shadowActivity = Shadows.shadowOf(activity);
        shadowActivity.getNextStartedActivity(); // the location permission request
        // The object registered under the name japp is the one page scripts reach.
        japp = (JJavaScript) shadowWebView.getJavascriptInterface("japp");
    }

    @Test
    public void startLoadsThePortalWithTheBridge() {
        // The shadow records the URL given to loadUrl; the start page should be
        // JConfig.HOST_SERVER.
        assertEquals(JConfig.HOST_SERVER, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Also fails when nothing is registered, because null is not an instance of any type.
        assertTrue(japp instanceof JJavaScript);
    }

    @Test
    public void makeToastShowsTheTextLongOrShort() {
        // true selects the long duration, false the short one.
        japp.makeToast("Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        japp.makeToast("Sent", false);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void mapDirectionsOpenTheMapsApp() {
        // With two arguments: a navigation URI to that point, aimed at one maps app package.
        japp.openGoogleMapDirection("10.5", "20.25");
        Intent navigation = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The coordinates are joined as passed, the first argument first.
        assertEquals(Uri.parse("google.navigation:q=10.5,20.25"), navigation.getData());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        // With four arguments: the first pair becomes saddr and the second daddr of a directions
        // URL, which is also toasted with a MAP: prefix.
        japp.openGoogleMapDirection("1", "2", "3", "4");
        String route = "http://maps.google.com/maps?saddr=1,2&daddr=3,4";
        Intent directions = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals(Uri.parse(route), directions.getData());
        assertEquals("MAP:" + route, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownHostStaysInTheWebViewOtherLinksOpenOutside() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Returning false lets the WebView load the link itself; this host is an uppercase form of
        // the app's own, so host matching ignores letter case.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://APP-PORTAL.example/app/news")));
        assertNull(shadowActivity.getNextStartedActivity());

        // Any other host is handed to an ACTION_VIEW intent, and true tells the WebView not to
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")));
        Intent outside = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://other.example/page"), outside.getData());

        // Non-web schemes such as mailto take the same route.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@app-portal.example")));
        assertEquals(Uri.parse("mailto:help@app-portal.example"), shadowActivity.getNextStartedActivity().getData());

        // A link that no installed app handles is dropped, and the app goes on.
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on, an intent that no activity resolves would throw
        // ActivityNotFoundException; the client still returns true, and nothing is recorded as
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unhandled-scheme:page")));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void connectionErrorToastsOtherErrorsDoNot() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // A timeout produces no toast at all.
        client.onReceivedError(webView, request(JConfig.HOST_SERVER), error(WebViewClient.ERROR_TIMEOUT));
        assertNull(ShadowToast.getLatestToast());
        client.onReceivedError(webView, request(JConfig.HOST_SERVER), error(WebViewClient.ERROR_HOST_LOOKUP));
        // Host lookup and connect failures toast a fixed message with the error code appended
        // directly, with no separator.
        assertEquals("Please check internet connection" + WebViewClient.ERROR_HOST_LOOKUP, ShadowToast.getTextOfLatestToast());
        client.onReceivedError(webView, request(JConfig.HOST_SERVER), error(WebViewClient.ERROR_CONNECT));
        assertEquals("Please check internet connection" + WebViewClient.ERROR_CONNECT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryThenAsksToExit() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back navigates inside the WebView and consumes the key without a dialog.
        shadowWebView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        // No exit prompt yet, because going back took the event.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowWebView.setCanGoBack(false);
        // With no history left, the exit dialog appears instead.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only dismisses the dialog; idling runs any posted work before
        // checking that the activity is still alive.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // goBack is still at 1, so neither back press without history navigated.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /** What WebView hands in for a link or a load. */
    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, like a tapped link.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        // Carries only the code and a description built from it; the tests pass WebViewClient
        // ERROR_ constants.
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }
}
