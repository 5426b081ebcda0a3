/*
 * Registers itself with the system LocationManager for GPS fixes and forwards each fix to the
 * page's JavaScript. start and stop switch tracking on and off. pause and resume only drop and
 * restore the registration, and resume re-registers only while started is true, that is after
 * start and before stop.
 */
package edu.lornenix.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;

// Sends device locations to the page: each fix calls window.onNativeLocation(latitude, longitude,
// accuracy) in the WebView. Callers check the location permission first.
public class MCLocationManager implements LocationListener {

    private final LocationManager locationManager;
    private final WebView webView;
    private boolean started;

    public MCLocationManager(Context context, WebView webView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.webView = webView;
    }

    public void start() {
        started = true;
        requestUpdates();
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(this);
    }

    public void pause() {
        locationManager.removeUpdates(this);
    }

    public void resume() {
        if (started) {
            requestUpdates();
        }
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates() {
        // Asks for fixes about every 1000 ms with no minimum distance; callbacks arrive on the
        // calling thread's Looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Java number formatting builds the call, e.g. latitude 1.5, longitude -2.25 and accuracy
        // 10.0 give window.onNativeLocation(1.5,-2.25,10.0).
        webView.evaluateJavascript("window.onNativeLocation(" + location.getLatitude() + ","
                + location.getLongitude() + "," + location.getAccuracy() + ")", null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
