/*
 * Decides, for a WebView showing the app's pages, which navigations stay in the view and which go
 * to other apps through intents, and drives the activity's splash, spinner and retry screens from
 * page events. onPageStarted shows the loading screens for base-URL pages and starts a 10-second
 * timer thread. A custom-scheme "domready" navigation caught in shouldOverrideUrlLoading, or a
 * main-frame error in onReceivedError, clears the shared timeout flag so that timer does nothing.
 * A main-frame error also sets receivedError, which makes each later page start stop at once until
 * clearError is called. shouldOverrideUrlLoading tests URL prefixes in a fixed order, so an
 * earlier branch wins over a later one.
 */
package edu.lornenix.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

// myLornenix WebViewClient

public class MCWebViewClient extends WebViewClient {

    /**
     * Gives the handlers their UI methods, baseURL, locationManager and startActivity, and is the
     * Context for toasts and downloads.
     */
    private MCActivity mainActivity;
    /**
     * Set by a main-frame load error and cleared by clearError; while it is set, onPageStarted
     * stops each load instead of showing the loading screens.
     */
    private boolean receivedError;
    /**
     * Written by the WebView callbacks on the UI thread and read by timer threads after their
     * sleep, hence volatile.
     */
    private volatile boolean timeout;
    /**
     * Counts base-URL page starts so a timer can tell whether a newer page start has replaced it;
     * it begins at zero as an int field default.
     */
    private volatile int pageStarts;

    public MCWebViewClient(MCActivity ma){
        super();
        this.mainActivity = ma;
        this.receivedError = false;
        this.timeout = false;
    }

    /**
     * Has to be called before reloading after an error, since otherwise onPageStarted stops the
     * new load at once.
     */
    public void clearError(){ this.receivedError = false; }

    // erase cached cookies and reload the app
    @SuppressWarnings("deprecation")
    private void logout(){
        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, removeAllCookies clears asynchronously, so loadApp runs in its
        // callback, after the cookies are removed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    mainActivity.loadApp();
                }
            });
        }else{
            // Older releases only have the synchronous removeAllCookie, so the app can be reloaded
            // straight after it.
            cookieManager.removeAllCookie();
            this.mainActivity.loadApp();
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i("MyLornenix", "Started loading page: " + url);
        // After a main-frame error, the about:blank load that onReceivedError starts is also
        // stopped here, like every other page start.
        if(this.receivedError) {
            view.stopLoading();
        }else {
            // Only URLs containing the base URL string show the loading screens and start a timer;
            // the redirect.php broker page and outside pages never do.
            if(url.contains(mainActivity.baseURL.toString()) && !url.contains("/srv/broker/protected/redirect.php")) {
                this.mainActivity.showSplash();
                this.mainActivity.showSpinner();
                // domready or a load error clears this flag. If it is still set after 10000 ms,
                // and no later page start has begun its own wait, the thread below swaps the
                // spinner for the retry option.
                this.timeout = true;
                // Example: page A starts and takes number 1, page B starts 4 s later and takes 2.
                // At 10 s A's timer sees 1 != 2 and does nothing; at 14 s B's timer shows retry
                // only if timeout is still true.
                final int pageStart = ++this.pageStarts;
                // show the retry option if the page has not signalled domready within 10 seconds
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(10000);
                            if(timeout && pageStart == pageStarts){
                                Log.i("MyLornenix", "web view timed out");
                                // The timer runs on its own thread, so the view changes are posted
                                // back to the UI thread.
                                mainActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mainActivity.hideSpinner();
                                        mainActivity.showRetry();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        // Only a failed page, not a failed image or script of it, brings up the retry screen.
        if(!req.isForMainFrame()) {
            return;
        }
        // Setting receivedError makes following page starts stop; clearing timeout keeps the
        // pending timer from changing the screens again.
        this.receivedError = true;
        this.timeout = false;
        this.mainActivity.hideSpinner();
        this.mainActivity.showRetry();
        mainActivity.showSplash();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Log.e("MyLornenix", "Webview loading error: " + rerr.getDescription());
        }
        // Blanks the view so the failed page stays out of sight behind the splash and retry
        // screens.
        view.loadUrl("about:blank");
    }

    private void loadIframeLinkOverride(WebView view, String url){
        // Drops the 18-character custom-scheme prefix that ends in "?link=", leaving the target
        // URL.
        String link = url.substring(18);
        Log.i("MyLornenix", "Caught iframe link " + url + " as " + link);
        view.stopLoading();
        // validate the link before handing it off
        try {
            // java.net.URL rejects text without a protocol it knows, such as a bare path or a tel:
            // link, and such links are only logged.
            new URL(link);
        } catch (MalformedURLException e) {
            Log.e("MyLornenix", "Invalid URL in onLoadResource: " + link);
            return;
        }
        Intent iframeLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        this.mainActivity.startActivity(iframeLinkIntent);
    }

    @Override
    public void onLoadResource(WebView view, String url){
        // Resource requests carrying the link prefix are handed off the same way as the matching
        // branch of shouldOverrideUrlLoading.
        if(url.startsWith("myclemson://?link=")) {
            loadIframeLinkOverride(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("MyLornenix","Should override loading '"+url+"'?");
        // parsedUrl stays null for URLs that java.net.URL cannot parse. The external-browser
        // branch then never matches, and isBaseHost() returns false.
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            // ignore
        }
        // URLs whose host is one of these stay in the WebView even when they do not contain the
        // base URL string.
        String[] externalHosts = {"login.lornenix.edu", "idp.lornenix.edu" };
        // URLs matching any of these open in the browser although they are on the app's own
        // domain; they are only tested after the outside-link branch.
        String[] externalNon = {
                ".*lornenix.edu/srv/travel/receipt/.*",
                ".*lornenix.edu/srv/travel/report/.*",
                ".*lornenix.edu/srv/travel/admin.*"
        };
        // Custom-scheme navigations carry commands from the page; the 12-character scheme prefix
        // is cut off to get the action, and true is returned for every action, known or not, so
        // the WebView never tries to load the scheme.
        if(url.startsWith("myclemson://")){
            String action = url.substring(12);
            Log.i("MyLornenix", "shouldOverrideUrlLoading caught action: " + action);
            // Clears timeout so the pending timer does nothing, and removes all loading and retry
            // screens.
            if(action.equalsIgnoreCase("domready")){
                this.timeout = false;
                this.mainActivity.hideSpinner();
                this.mainActivity.hideSplash();
                this.mainActivity.hideRetry();
            }else if(action.startsWith("external/")){
                launchInBrowser(Uri.decode(action.substring(9)));
            }else if (action.startsWith("?link=")) {
                // The whole URL is passed on, because loadIframeLinkOverride cuts the prefix
                // itself.
                loadIframeLinkOverride(view, url);
            }else if(action.equalsIgnoreCase("geolocation/start")){
                // if already allowed, start geolocation
                if (this.mainActivity.checkLocationPermission()) {
                    // Without location permission the start and stop actions do nothing here.
                    this.mainActivity.locationManager.start();
                }
            }else if(action.equalsIgnoreCase("geolocation/stop")){
                // if already allowed, stop geolocation
                if (this.mainActivity.checkLocationPermission()) {
                    this.mainActivity.locationManager.stop();
                }
            } else if (action.startsWith("logout")){
                // Any action beginning with "logout", with or without more text after it, clears
                // cookies and reloads the app.
                logout();
            }
            return true;
        }else if(url.startsWith("mailto:")){
            // Only the recipient is carried into the send intent, as a one-element EXTRA_EMAIL
            // array; the message/rfc822 type asks for apps that handle mail.
            MailTo mt = MailTo.parse(url);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            emailIntent.setType("message/rfc822");
            this.mainActivity.startActivity(emailIntent);
            return true;
        }else if(url.startsWith("tel:") || url.startsWith("sms:")){
            Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mainActivity.startActivity(dial);
            return true;
        // add some specific social network stuff
        // first, try to load with the app
        // if this doesn't work, load in the browser that's specified
        }else if(url.startsWith("fb://")){
            // Facebook
            try{
                // Each social-network branch first tries the URL as is; startActivity throws when
                // no app handles the scheme, and the catch builds an https address from the rest
                // of the URL.
                Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                facebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(facebook);
                Log.i("MyLornenix", "Facebook link opened with app");
            }catch(Exception e){
                // The fallback keeps everything after the first 13 characters and appends it to
                // the site's https address.
                String ending = url.substring(13);
                Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/"+ending));
                facebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(facebook);
                Log.i("MyLornenix", "Facebook link opened with browser to profile " + ending);
            }
            return true;
        }else if(url.startsWith("gplus://")){
            // Google +
            String googleplus = "https://"+url.substring(8);
            Intent gplus = new Intent(Intent.ACTION_VIEW, Uri.parse(googleplus));
            gplus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mainActivity.startActivity(gplus);
            Log.i("MyLornenix", "Google+ link opened with intent to URL "+googleplus);
            return true;
        }else if(url.startsWith("twitter://")){
            // Twitter
            try {
                Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(twitter);
                Log.i("MyLornenix", "Twitter link opened with app");
            }catch(Exception e){
                // The fallback keeps everything after the first 27 characters as the profile path.
                String ending = url.substring(27);
                Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + ending));
                twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(twitter);
                Log.i("MyLornenix", "Twitter link opened with browser to profile " + ending);
            }
            return true;
        }else if(url.startsWith("youtube://")){
            // Youtube
            try {
                Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                youtube.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(youtube);
                Log.i("MyLornenix", "Youtube link opened with app");
            }catch(Exception e){
                String vid = url.substring(10);
                Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/"+vid));
                youtube.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(youtube);
                Log.i("MyLornenix", "Youtube link opened with browser to vid " + vid);
            }
            return true;
        }else if(url.startsWith("instagram://")){
            // Instagram
            try {
                // The app attempt is an http URL restricted to one package by setPackage; if that
                // package is missing, startActivity throws and the fallback uses the same
                // 26-character cut with https.
                String appUrl = "http://instagram.com/_u/"+url.substring(26);
                Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                instagram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                instagram.setPackage("com.instagram.android");
                this.mainActivity.startActivity(instagram);
                Log.i("MyLornenix", "instagram link opened with app");
            }catch(Exception e){
                String profile = url.substring(26);
                Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/"+profile));
                instagram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(instagram);
                Log.i("MyLornenix", "instagram link opened with browser to profile " + profile);
            }
            return true;
        }else if(url.startsWith("flickr://")){
            // Flickr
            try {
                Intent flickr = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                flickr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(flickr);
                Log.i("MyLornenix", "flickr link opened with app");
            }catch(Exception e){
                // Only the 9-character scheme is removed, so the rest of the URL becomes the path.
                String profile = url.substring(9);
                Intent flickr = new Intent(Intent.ACTION_VIEW, Uri.parse("https://flickr.com/"+profile));
                flickr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(flickr);
                Log.i("MyLornenix", "flickr link opened with browser to profile " + profile);
            }
            return true;
        }else if(url.startsWith("linkedin://")){
            // LinkedIn
            try {
                Intent linkedin = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                linkedin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(linkedin);
                Log.i("MyLornenix", "linkedin link opened with app");
            }catch(Exception e){
                // The fallback keeps everything after the first 19 characters and places it under
                // /profile/.
                String profile = url.substring(19);
                Intent linkedin = new Intent(Intent.ACTION_VIEW, Uri.parse("https://linkedin.com/profile/"+profile));
                linkedin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mainActivity.startActivity(linkedin);
                Log.i("MyLornenix", "linkedin link opened with browser to profile " + profile);
            }
            return true;
        }else if(!url.contains(this.mainActivity.baseURL.toString()) && parsedUrl != null
                && !Arrays.asList(externalHosts).contains(parsedUrl.getHost())){
            // Links to outside pages, open in external browser unless the host is a login host
            Log.i("MyLornenix", "External link");
            launchInBrowser(url);
            return true;
        }else {
            // matches() needs the whole URL to match, which is why each pattern starts and ends
            // with ".*".
            for(int i = 0; i < externalNon.length; i++) {
                // The first matching pattern sends the URL to the browser and ends the search.
                if (url.matches(externalNon[i])) {
                    launchInBrowser(url);
                    return true;
                }
            }
            // add handler for clicking contact
            if(isBaseHost(parsedUrl) && url.matches(".*./srv/feed/dynamic/directory/getInfoByCNWithPhoto.*")){
                Log.i("MyLornenix", "Handle contact");
                // The key from string resources is appended with "&", which relies on the URL
                // already having a query string; any exception, including a malformed URL, only
                // shows a toast.
                MCDownloadFile contactDownload = new MCDownloadContactFile(mainActivity);
                try{
                    // download individual directory
                    contactDownload.execute(new URL(url + "&key=" + mainActivity.getResources().getString(R.string.directory_api_key)));
                }catch(Exception e){
                    Toast.makeText(mainActivity, "Unable to load contact",Toast.LENGTH_SHORT).show();
                }
                return true;

            }else if(url.toLowerCase(Locale.getDefault()).contains("feed/dynamic/events/event") ||
                    url.toLowerCase(Locale.getDefault()).contains("feed/dynamic/fike/fitness")){
                // add handler for clicking an event
                Log.i("MyLornenix", "Handle event");
                // The URL is lowercased before both path tests, so they match regardless of case;
                // a malformed URL is logged and shown as a toast.
                MCDownloadFile eventDownload = new MCDownloadEventFile(mainActivity);
                try{
                    eventDownload.execute(new URL(url));
                }catch(MalformedURLException e){
                    Log.e("MyLornenix", "Unable to load event: "+e);
                    Toast.makeText(mainActivity, "Unable to load event",Toast.LENGTH_SHORT).show();
                }
                return true;

            }
            // Returning false lets the WebView load every URL no branch claimed, such as other
            // base-URL pages and listed login hosts.
            return false;
        }
    }

    // check that a url is on the same host and scheme as the app's base url
    private boolean isBaseHost(URL u){
        // A null URL, as left by a failed parse in shouldOverrideUrlLoading, never counts as the
        // base host.
        if(u == null){
            return false;
        }
        try {
            URL base = new URL(mainActivity.baseURL.toString());
            return base.getProtocol().equalsIgnoreCase(u.getProtocol())
                    && base.getHost().equalsIgnoreCase(u.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    // launch in external browser
    private void launchInBrowser(String url){
        Log.i("MyLornenix", "launching in external browser: " + url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(browserIntent);
    }

    // get a cookie for a url and key name
    private String getCookie(String url, String key){
        // CookieManager returns null when the URL has no cookies, and null is returned here too.
        String cookies = CookieManager.getInstance().getCookie(url);
        if(cookies == null){
            return null;
        }
        // The header has the form "k1=v1; k2=v2", so it is split on ';' and each part on '='; the
        // first part whose trimmed name equals key gives the value. Example: "a=1; b=2" with key b
        // returns "2".
        String[] parts = cookies.split(";");
        for(String p : parts){
            String[] item = p.split("=");
            String cookieKey = item[0].trim();
            String cookieValue = item[1].trim();
            if(cookieKey.equals(key)){
                return cookieValue;
            }
        }
        return null;
    }

}
