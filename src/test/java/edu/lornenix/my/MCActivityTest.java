/*
 * Drives MCActivity under Robolectric through MCLauncher's helpers: start launches it from the
 * launcher intent, webView finds its WebView, and screen lists the main layout's children as a
 * string such as "web, splash, url …, spinner". The tests call the WebViewClient and
 * WebChromeClient callbacks by hand, in the order a WebView would, then check the screen, loaded
 * URLs, cookies, started intents and log.
 */
package edu.lornenix.my;

import static edu.lornenix.my.MCLauncher.screen;
import static edu.lornenix.my.MCLauncher.start;
import static edu.lornenix.my.MCLauncher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MCActivityTest {

    /**
     * The URL the app loads on start; MCDownloadFileTest reuses it and runs its server on the same
     * port.
     */
    static final String BASE = "http://localhost:8765";

    @Test
    public void startLoadsTheAppWithItsCookies() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        // Starting alone puts the app cookie into the WebView's store for BASE.
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("myLornenixAppCookie=android"));
        // Just the web frame: with no onPageStarted call, no loading screen is added.
        assertEquals("web", screen(activity));
    }

    @Test
    public void capabilitiesListThePhoneAndTheInstalledSocialApps() throws Exception {
        // Installed before start, because the capability cookie is built when the activity starts.
        for (String app : new String[] {"com.facebook.katana", "com.linkedin.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        start();
        // Seven entries with both social apps present; capabilities() sorts them, so the cookie's
        // order does not matter.
        assertEquals(Arrays.asList("fb", "fileupload", "geolocation", "linkedin", "logout", "mailto", "tel"), capabilities());

        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A second start with no phone rebuilds the cookie without tel.
        start();
        assertFalse(capabilities().contains("tel"));
    }

    private List<String> capabilities() {
        String cookies = CookieManager.getInstance().getCookie(BASE);
        // The greedy .* lets the group take the value up to the next semicolon, e.g. "a=1;
        // myLornenixNativeCapabilities=tel,fb; b=2" gives "tel,fb", then [fb, tel]; without that
        // cookie the whole string comes back unchanged.
        String list = cookies.replaceAll(".*myLornenixNativeCapabilities=([^;]*).*", "$1");
        List<String> capabilities = new ArrayList<>(Arrays.asList(list.split(",")));
        capabilities.sort(null);
        return capabilities;
    }

    @Test
    public void pageStartShowsLoadingScreenUntilDomReady() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, BASE + "/#/news", null);
        // The loading screen shows BASE as its URL line, although the page started at BASE/#/news.
        assertEquals("web, splash, url " + BASE + ", spinner", screen(activity));
        // The page signals DOM ready by navigating to this URL, which the client intercepts and
        // answers by removing the overlay.
        client.shouldOverrideUrlLoading(web, "myclemson://domready");
        assertEquals("web", screen(activity));
        // The broker redirect is no new app start.
        client.onPageStarted(web, BASE + "/srv/broker/protected/redirect.php", null);
        assertEquals("web", screen(activity));
    }

    @Test
    public void retryShowsAfterTenSecondsWithoutDomReady() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, BASE, null);
        // Nine seconds is short of the ten-second limit, so after the queued work runs the spinner
        // is still up.
        Thread.sleep(9000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("web, splash, url " + BASE + ", spinner", screen(activity));
        // waitFor allows up to ten more seconds for the URL line and spinner to give way to Retry.
        assertTrue(MCLauncher.waitFor(() -> screen(activity).equals("web, splash, button Retry")));
    }

    @Test
    public void loadErrorShowsRetryAndBlocksPageStartsUntilRetry() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, BASE, null);
        WebResourceError refused = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // A failed image of the page leaves the loading screen.
        client.onReceivedError(web, request(false), refused);
        assertEquals("web, splash, url " + BASE + ", spinner", screen(activity));
        // The same error on the main frame swaps the spinner for Retry and sends the WebView to
        // about:blank.
        client.onReceivedError(web, request(true), refused);
        assertEquals("web, splash, button Retry", screen(activity));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // A later page start leaves the Retry screen in place.
        client.onPageStarted(web, BASE, null);
        assertEquals("web, splash, button Retry", screen(activity));

        ViewGroup main = activity.findViewById(R.id.activity_main);
        // The main layout's children are web (0), splash (1) and the Retry holder (2), matching
        // the screen string above; the button is the holder's first child.
        Button retry = (Button) ((ViewGroup) main.getChildAt(2)).getChildAt(0);
        assertTrue(retry.performClick());
        // Retry reloads BASE, and after that page starts show the loading screen again.
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, BASE, null);
        assertEquals("web, splash, url " + BASE + ", spinner", screen(activity));
    }

    private static WebResourceRequest request(boolean forMainFrame) {
        // Every method answers with forMainFrame, so only boolean methods such as isForMainFrame
        // give a usable value.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    @Test
    public void logoutRemovesAllCookiesAndReloadsWithTheAppCookies() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        CookieManager.getInstance().setCookie(BASE, "session=abc");
        web.loadUrl(BASE + "/#/profile");
        // true means the client handled the logout URL instead of letting the WebView navigate to
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myclemson://logout"));
        // The reload may come in later main-thread work, so the cookies are checked only once BASE
        // is loaded.
        MCLauncher.waitFor(() -> BASE.equals(shadowOf(web).getLastLoadedUrl()));
        String cookies = CookieManager.getInstance().getCookie(BASE);
        assertFalse(cookies.contains("session"));
        assertTrue(cookies.contains("myLornenixAppCookie"));
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void fileInputGetsThePickedFileThePhotoOrNull() throws Exception {
        // With the permission granted and a camera app registered, the chooser offers a photo
        // capture besides picking a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MCActivity activity = start();
        WebView web = webView(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Answers are appended, so answers.get(n) belongs to round n.
        ValueCallback<Uri[]> callback = answers::add;

        Uri picked = Uri.parse("content://files/report.pdf");
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked file's URI comes back as a one-element array.
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        chrome.onShowFileChooser(web, callback, null);
        chooser = shadowOf(activity).getNextStartedActivity();
        // The camera intent is the first of the chooser's initial intents; its EXTRA_OUTPUT URI is
        // where the photo goes.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // RESULT_OK with no data counts as a photo taken, so the answer is the capture's output
        // URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, answers.get(1));

        chrome.onShowFileChooser(web, callback, null);
        // A cancel answers with null, not with an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void fileInputWaitsForCameraPermission() throws Exception {
        // Robolectric grants no permissions by default, so this start runs without the camera
        // permission.
        MCActivity activity = start();
        WebView web = webView(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> denied = new ArrayList<>();
        chrome.onShowFileChooser(web, denied::add, null);
        // The file input first asks for CAMERA, and the request shows up as a started activity.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(MCLocationManagerTest.REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // A denial answers the file input with null, so the page can ask again.
        activity.onRequestPermissionsResult(MCActivity.PERMISSIONS_REQUEST_CAMERA,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, denied.size());
        assertNull(denied.get(0));

        // A second file input whose answer is ignored; granting the permission now opens the
        // chooser.
        chrome.onShowFileChooser(web, uris -> { }, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(MCActivity.PERMISSIONS_REQUEST_CAMERA,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // The pre-Lollipop path: a second request answers the pending one with null.
        List<Uri> answers = new ArrayList<>();
        // Looked up by reflection on the client's runtime class; getMethod finds it only if it is
        // public.
        java.lang.reflect.Method openFileChooser = chrome.getClass()
                .getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) answers::add, "*/*", "");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) answers::add, "*/*", "");
        // The first callback got null when the second request came in; the second is still
        // pending, so nothing else is recorded.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void consoleMessagesReachTheLogAtTheirLevel() throws Exception {
        WebChromeClient chrome = shadowOf(webView(start())).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("boom", "app.js", 3, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("careful", "app.js", 4, ConsoleMessage.MessageLevel.WARNING));
        // Read back under TAG_JS in the order the messages were sent.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MCActivity.TAG_JS);
        assertEquals(Log.ERROR, logs.get(0).type);
        // Source, line, then message: app.js, 3 and boom give "app.js, 3: boom".
        assertEquals("app.js, 3: boom", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
    }

    @Test
    public void backGoesBackInHistoryThenCloses() throws Exception {
        MCActivity activity = start();
        WebView web = webView(activity);
        shadowOf(web).pushEntryToHistory(BASE);
        shadowOf(web).pushEntryToHistory(BASE + "/#/news");
        activity.onBackPressed();
        // With two history entries the first press goes back once and the activity stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Nothing is left to go back to, so the second press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheWebViewAndTheLoadingScreen() throws Exception {
        ActivityController<MCActivity> controller = MCLauncher.startController();
        MCActivity activity = controller.get();
        WebView web = webView(activity);
        web.loadUrl(BASE + "/#/news");
        shadowOf(web).getWebViewClient().onPageStarted(web, BASE, null);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity takes this change itself rather than being recreated, so the WebView, its
        // page and the loading screen stay.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertSame(web, webView(activity));
        assertEquals(BASE + "/#/news", shadowOf(web).getLastLoadedUrl());
        assertEquals("web, splash, url " + BASE + ", spinner", screen(activity));
    }

    @Test
    public void historyIsSavedAndRestored() throws Exception {
        ActivityController<MCActivity> controller = MCLauncher.startController();
        shadowOf(webView(controller.get())).pushEntryToHistory(BASE + "/#/news");
        // recreate builds a new activity from saved state, and its WebView comes back at the saved
        // history's URL.
        controller.recreate();
        assertEquals(BASE + "/#/news", webView(controller.get()).getUrl());
    }

    @Test
    public void optionsMenuInflates() throws Exception {
        MCActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu inflates but holds no items.
        assertEquals(0, menu.size());
    }
}
