package edu.lornenix.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as a phone's launcher does, from the manifest's MAIN/LAUNCHER
 * intent, and prints the first screen. Not a test: the default test run leaves it out; the
 * README runs it with -Dtest=MCLauncher, with the stand-in server in stubs/ running.
 */
@RunWith(RobolectricTestRunner.class)
public class MCLauncher {

    @SuppressWarnings("unchecked")
    static ActivityController<MCActivity> startController() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return (ActivityController<MCActivity>) Robolectric.buildActivity(activity, launch).setup();
    }

    static MCActivity start() throws ClassNotFoundException {
        return startController().get();
    }

    /** Runs the main thread's queued work until done says so, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    static WebView webView(MCActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webViewFrame)).getChildAt(0);
    }

    /** The views of the main layout, in their order on screen. */
    static String screen(MCActivity activity) {
        ViewGroup main = activity.findViewById(R.id.activity_main);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < main.getChildCount(); i++) {
            View view = main.getChildAt(i);
            if (view.getId() == R.id.webViewFrame) {
                shown.add("web");
            } else if (view instanceof ProgressBar) {
                shown.add("spinner");
            } else if (((ViewGroup) view).getChildCount() == 0) {
                shown.add("splash");
            } else {
                TextView text = (TextView) ((ViewGroup) view).getChildAt(0);
                shown.add((text instanceof Button ? "button " : "url ") + text.getText());
            }
        }
        return String.join(", ", shown);
    }

    @Test
    public void launch() throws Exception {
        // A phone keeps the app's data between starts: the launcher keeps its stored version in
        // target/phone.
        SharedPreferences version = RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE);
        File kept = new File("target/phone/version.properties");
        Properties stored = new Properties();
        if (kept.exists()) {
            try (FileReader in = new FileReader(kept)) {
                stored.load(in);
            }
        }
        SharedPreferences.Editor restore = version.edit();
        stored.forEach((key, value) -> restore.putString((String) key, (String) value));
        restore.commit();

        MCActivity activity = start();
        WebView web = webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        // The WebView reports the page start of the URL it was given.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        waitFor(() -> ShadowLog.getLogsForTag(MCActivity.TAG).stream().anyMatch(log -> log.msg.startsWith("version: ")));
        System.out.println("Screen:         " + screen(activity));
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Cookies:        " + CookieManager.getInstance().getCookie(url));
        System.out.println("Stored version: " + version.getAll());
        System.out.println("Toast:          " + ShadowToast.getTextOfLatestToast());

        stored.putAll(version.getAll());
        kept.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(kept)) {
            stored.store(out, null);
        }
    }
}
