package edu.lornenix.my;

import static edu.lornenix.my.MCLauncher.start;
import static edu.lornenix.my.MCLauncher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MCWebViewClientTest {

    static final String BASE = MCActivityTest.BASE;

    private final Application app = RuntimeEnvironment.getApplication();
    private WebView web;
    private WebViewClient client;

    @Before
    public void startApp() throws Exception {
        web = webView(start());
        client = shadowOf(web).getWebViewClient();
    }

    /** The intent the tapped link started, after checking that the WebView was kept from it. */
    private Intent tap(String url) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void appLinksOpenTheBrowserMailDialerAndMessenger() {
        assertView("https://example.org/a b", tap("myclemson://external/https%3A%2F%2Fexample.org%2Fa%20b"));
        assertView("https://example.org/doc", tap("myclemson://?link=https://example.org/doc"));
        client.onLoadResource(web, "myclemson://?link=https://example.org/frame");
        assertView("https://example.org/frame", shadowOf(app).getNextStartedActivity());
        client.onLoadResource(web, "myclemson://?link=not a url");
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent mail = tap("mailto:registrar@lornenix.edu");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"registrar@lornenix.edu"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertView("tel:5550101", tap("tel:5550101"));
        assertView("sms:5550101", tap("sms:5550101"));
    }

    @Test
    public void socialLinksOpenTheirAppOrElseTheWebPage() {
        String appLink = "twitter://user?screen_name=lornenix";
        shadowOf(app).checkActivities(true);
        addActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/lornenix")));
        assertView("https://twitter.com/lornenix", tap(appLink));

        addActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        assertView(appLink, tap(appLink));
    }

    private void addActivityFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void pagesOffTheAppOpenTheBrowserExceptLogin() {
        assertView("https://example.org/news", tap("https://example.org/news"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://login.lornenix.edu/cas/login"));
        assertView("https://login.lornenix.edu/srv/travel/receipt/7", tap("https://login.lornenix.edu/srv/travel/receipt/7"));
        assertFalse(client.shouldOverrideUrlLoading(web, BASE + "/#/news"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
