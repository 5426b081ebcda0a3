/*
 * Runs a local campus HTTP server on port 8765 for the whole class and starts the app against it.
 * The tests check how the stored version is compared and updated, that downloads and the WebView
 * share cookies, and that directory and event links become filled Contacts and Calendar insert
 * intents. Every request the server sees is printed into one buffer that tests search.
 */
package edu.lornenix.my;

import static edu.lornenix.my.MCLauncher.start;
import static edu.lornenix.my.MCLauncher.waitFor;
import static edu.lornenix.my.MCLauncher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.CookieManager;
import android.webkit.WebView;

import campus.CampusServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads from the campus stand-in in stubs/, at the address the app's baseURL names. */
@RunWith(RobolectricTestRunner.class)
public class MCDownloadFileTest {

    /**
     * Shared with MCActivityTest so that the app's loads reach this server's port.
     */
    static final String BASE = MCActivityTest.BASE;

    /**
     * Shared by all tests and never cleared, so a contains check can match a request from an
     * earlier test.
     */
    private static final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the stored branch and revision.
     */
    private final SharedPreferences version = app.getSharedPreferences("version", Context.MODE_PRIVATE);

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 8765 matches BASE; the autoflushing PrintStream makes each logged request readable
        // right away.
        server = CampusServer.start(8765, Paths.get("stubs/data"), new PrintStream(requests, true));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void firstVersionIsStoredWithoutReload() throws Exception {
        WebView web = webView(start());
        // The version arrives in the background, so waitFor runs main-thread work until the
        // revision is stored.
        assertTrue(waitFor(() -> version.contains("revision")));
        assertEquals("main", version.getString("branch", null));
        assertEquals("1", version.getString("revision", null));
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        // A first start stores the server's version without reloading or showing a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void changedRevisionReloadsTheApp() throws Exception {
        // A stored revision of 0 differs from the server's 1, so this start reloads BASE/#/ and
        // stores the new revision.
        version.edit().putString("branch", "main").putString("revision", "0").commit();
        WebView web = webView(start());
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        assertEquals("Updated my.Campus to latest version", ShadowToast.getTextOfLatestToast());
        assertEquals(BASE + "/#/", shadowOf(web).getLastLoadedUrl());
        assertEquals("1", version.getString("revision", null));
    }

    @Test
    public void downloadsShareTheWebViewsCookies() throws Exception {
        start();
        assertTrue(waitFor(() -> version.contains("revision")));
        // The version request carried the app cookie from the WebView's store, and the server's
        // session cookie went back into that store.
        assertTrue(requests.toString().contains("GET /version.json Cookie: myLornenixAppCookie=android"));
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains(CampusServer.SESSION_COOKIE + "="));
    }

    /**
     * Taps a link to BASE plus url, which the client must intercept, and returns the started
     * activity, or null when only a toast appeared or ten seconds passed.
     */
    private Intent tap(String url) throws Exception {
        WebView web = webView(start());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + url));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void directoryLinkOpensAFilledContact() throws Exception {
        Intent insert = tap("/srv/feed/dynamic/directory/getInfoByCNWithPhoto?cn=jdoe");
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Jane Doe", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("jdoe@lornenix.edu", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("555-0101", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        ArrayList<ContentValues> data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        // Row 0 is the organization, row 1 the photo.
        assertEquals("Office of the Registrar", data.get(0).getAsString(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
        byte[] photo = data.get(1).getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO);
        // The first four bytes match the PNG signature, showing the Base64 photo was decoded to
        // image bytes.
        assertArrayEquals("\u0089PNG".getBytes("ISO-8859-1"), Arrays.copyOf(photo, 4));
    }

    @Test
    public void failedLookupSaysSoAndStartsNothing() throws Exception {
        // No activity starts for an unknown name; the toast comes from showFailure.
        assertNull(tap("/srv/feed/dynamic/directory/getInfoByCNWithPhoto?cn=nobody"));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // The logged request shows the lookup sent cn together with a key parameter.
        assertTrue(requests.toString().contains("cn=nobody&key=stand-in-directory-key"));
    }

    @Test
    public void eventLinkOpensAFilledCalendarEvent() throws Exception {
        Intent insert = tap("/srv/feed/dynamic/events/event?id=concert");
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Spring Concert", insert.getStringExtra(CalendarContract.Events.TITLE));
        // Begin and end are 7,200,000 ms apart: two hours.
        assertEquals(1807916400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1807923600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The default given here is true, so false proves the extra was set to false.
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        assertEquals("Memorial Auditorium", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }
}
