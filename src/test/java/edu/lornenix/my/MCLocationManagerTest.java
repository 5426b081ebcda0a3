package edu.lornenix.my;

import static edu.lornenix.my.MCLauncher.start;
import static edu.lornenix.my.MCLauncher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MCLocationManagerTest {

    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    private final ShadowLocationManager locations =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));

    private String pageGetsLocation(WebView web, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void geolocationStartSendsLocationsToThePageUntilStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        WebView web = webView(start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "myclemson://geolocation/start"));
        assertEquals("window.onNativeLocation(34.68,-82.84,5.0)", pageGetsLocation(web, 34.68, -82.84));
        client.shouldOverrideUrlLoading(web, "myclemson://geolocation/stop");
        assertEquals("window.onNativeLocation(34.68,-82.84,5.0)", pageGetsLocation(web, 1, 2));
    }

    @Test
    public void withoutPermissionOnlyAGrantStartsUpdates() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "myclemson://geolocation/start");
        assertArrayEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(MCActivity.PERMISSIONS_REQUEST_LOCATION, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // With a rationale to show, the request waits for the dialog's "Yes".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity = start();
        web = webView(activity);
        client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "myclemson://geolocation/start");
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(MCActivity.PERMISSIONS_REQUEST_LOCATION, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("window.onNativeLocation(1.0,2.0,5.0)", pageGetsLocation(web, 1, 2));
    }

    @Test
    public void updatesPauseOnStopAndResumeOnResume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        ActivityController<MCActivity> controller = MCLauncher.startController();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        WebView web = webView(controller.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myclemson://geolocation/start");
        controller.pause().stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.restart().resume();
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void pagePromptOffersAllowDontAllowAndAllowOnce() throws Exception {
        WebView web = webView(start());
        List<String> answers = new ArrayList<>();
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example",
                    (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            answers.add(prompt.getButton(button).getText().toString());
            prompt.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Allow", "https://map.example true true", "Don't allow", "https://map.example false true",
                "Allow once", "https://map.example true false"), answers);
    }
}
