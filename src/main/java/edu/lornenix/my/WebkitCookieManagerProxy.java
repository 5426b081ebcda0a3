/*
 * Cookies go through the WebView's android.webkit.CookieManager, and neither override reads the
 * CookieStore passed to the constructor. get packs a URI's cookies into one Cookie header; put
 * stores each Set-Cookie value back.
 */
package edu.lornenix.my;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// A java.net.CookieManager whose cookies live in the WebView's android.webkit.CookieManager, so
// the app's own HttpURLConnection requests share the session the page logged in with.
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String cookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        // getCookie gives null when nothing is stored; an empty map means no Cookie header is
        // sent.
        if (cookies == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Names match case-insensitively; the status line's null key fails both tests and is
            // skipped.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    android.webkit.CookieManager.getInstance().setCookie(uri.toString(), cookie);
                }
            }
        }
    }
}
