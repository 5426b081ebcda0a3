/*
 * Runs one HTTP GET off the main thread and hands the parsed JSON to onPostExecute, which
 * subclasses override, calling super first, before acting on the result. onPreExecute opens an
 * indeterminate progress dialog if asked, and onPostExecute closes it and, if asked, toasts on
 * failure.
 */
package edu.lornenix.my;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Fetches a URL and parses its body as a JSONObject; onPostExecute gets null when either fails.
// The connection's cookies come from the default CookieHandler, WebkitCookieManagerProxy.
public class MCDownloadFile extends AsyncTask<URL, Void, JSONObject> {

    protected Context context;
    private boolean showProgress;
    private boolean showFailure;
    /**
     * Stays null when showProgress is false, which onPostExecute checks for.
     */
    private ProgressDialog progress;

    public MCDownloadFile(Context context, boolean showProgress, boolean showFailure) {
        this.context = context;
        this.showProgress = showProgress;
        this.showFailure = showFailure;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progress = ProgressDialog.show(context, null, "Loading…", true);
        }
    }

    @Override
    protected JSONObject doInBackground(URL... urls) {
        try {
            // Only the first URL passed to execute is fetched.
            HttpURLConnection connection = (HttpURLConnection) urls[0].openConnection();
            // HttpURLConnection throws here for error statuses, so those also end in the catch
            // with a null result.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder body = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line).append('\n');
                }
                // A body that is not a JSON object, such as an array, throws JSONException and
                // also yields null.
                return new JSONObject(body.toString());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(MCActivity.TAG, "Unable to download " + urls[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (progress != null) {
            progress.dismiss();
        }
        if (result == null && showFailure) {
            Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }
}
