/*
 * Hosts a web app in one WebView and connects it to native features: cookies that announce the
 * platform and its capabilities, geolocation prompts, file uploads from a camera or content
 * picker, and runtime permissions. onCreate builds the UI through initUI, which sets up the
 * WebView on the first call and loads the app. onStart then fetches version.json and reloads the
 * page when the stored branch or revision changes. Upload requests from the page are held in
 * fields, may wait for the camera permission reply, and are answered in onActivityResult. Splash,
 * spinner and retry overlays are added to and removed from mainLayout, and onConfigurationChanged
 * re-inflates the layout around the same WebView while keeping the visible overlays.
 */
package edu.lornenix.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MCActivity extends Activity {
    /**
     * True for every SDK level below Lollipop, not only KitKat. It selects the single-Uri upload
     * callback, skips the mixed-content and debugging calls, and adds the "kitkat" capability.
     */
    public static final boolean isKitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    public static final String TAG = "MyCampus";
    public static final String TAG_JS = "MyCampusJS";

	/**
	 * Assigned in loadApp on each load. onStart, showSpinner and setCookie read it, so they rely
	 * on loadApp having parsed it first.
	 */
	protected URL baseURL;
	protected WebView mainWebView;
	protected MCWebViewClient webViewClient;
    protected MCLocationManager locationManager;
	private LinearLayout splashView;
	private LinearLayout urlDisplay;
	private LinearLayout retryControls;
	private ProgressBar loadingSpinner;
	private RelativeLayout mainLayout;
    private FrameLayout webViewFrame;

    /**
     * Only one of these two pending upload callbacks is used, depending on isKitKat. Each holds
     * the page's request until it is answered with a result or null, and is then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mFilePathCallbackKitKat;

    /**
     * The file the camera was told to write to. onActivityResult falls back to it when the chooser
     * reply carries no data Uri.
     */
    private Uri mCameraPhotoUri;

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell their replies
     * apart.
     */
    static public final int INPUT_FILE_REQUEST_CODE = 100;

    static public final int PERMISSIONS_REQUEST_LOCATION = 101;
    static public final int PERMISSIONS_REQUEST_CAMERA = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initUI();

        // Created after initUI because it is handed mainWebView, which initUI creates.
        locationManager = new MCLocationManager(this, mainWebView);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause run only while a location permission is held.
        if (hasLocationPermissions()) {
            locationManager.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasLocationPermissions()) {
            locationManager.pause();
        }
    }

    /**
     * Returns true at once when a location permission is held. Otherwise it starts a request and
     * returns false, and the answer arrives later in onRequestPermissionsResult, which starts
     * locationManager. When the system says a rationale is due, the request waits until the
     * dialog's Yes button is pressed.
     */
    public boolean checkLocationPermission() {
        if (hasLocationPermissions()) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("my.Campus")
                        .setMessage("Would you like to share your location with my.Campus?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MCActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
    }

    /**
     * Returns false while the request is pending. The upload then continues or is answered with
     * null in onRequestPermissionsResult.
     */
    public boolean checkCameraPermissions() {
        if (hasCameraPermissions()) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
            return false;
        }
    }

    private boolean hasCameraPermissions() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
                // Only the first result is checked, since each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasLocationPermissions()) {
                        locationManager.start();
                    }
                } else {
                    Log.i(TAG, "location permission denied");
                }
                break;
            }
            case PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasCameraPermissions()) {
                        // Resumes the upload that was deferred in openFileChooser or
                        // onShowFileChooser.
                        startFileChooserActivity();
                    }
                } else {
                    Log.i(TAG, "camera permission denied");
                    // The pending file input is answered with null so the page can ask again.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                    if (mFilePathCallbackKitKat != null) {
                        mFilePathCallbackKitKat.onReceiveValue(null);
                        mFilePathCallbackKitKat = null;
                    }
                }
                break;
            }
        }
    }

    private boolean hasLocationPermissions() {
        // Either fine or coarse location counts as permission.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a system chooser with the content picker as the main intent and the camera capture as
     * an extra initial entry. The reply comes back to onActivityResult under
     * INPUT_FILE_REQUEST_CODE. The photo Uri is reset first so a Uri from an earlier capture can't
     * be returned for this one.
     */
    private void startFileChooserActivity() {
        mCameraPhotoUri = null;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                File photoFile = createImageFile();
                // The URI is also kept for onActivityResult, since the camera reply carries no
                // data.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri = Uri.fromFile(photoFile));
            } catch (IOException e) {
                // If no temporary file can be made, the camera entry is dropped and only the
                // content picker is offered.
                cameraIntent = null;
                Log.e(TAG, "Unable to create image file", e);
            }
        }

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted. Only openable content is listed.
        contentIntent.setType("*/*");

        // An empty array when the camera entry was dropped.
        Intent[] extraIntents = cameraIntent != null ? new Intent[] {cameraIntent} : new Intent[0];
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.fileInputChooserTitle));
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
    }

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableCompatibleMixedContent(final WebView mainWebView) {
		// setMixedContentMode exists only from Lollipop on, hence the guard.
		if(!isKitKat)
			mainWebView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		mainLayout = findViewById(R.id.activity_main);
        webViewFrame = findViewById(R.id.webViewFrame);

		// mainWebView is null only on the first call. When onConfigurationChanged calls initUI
		// again, the existing WebView, its page and its clients are kept and simply re-attached to
		// the new frame below, without a reload.
		if (mainWebView == null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Installs the proxy as the process-wide default CookieHandler for java.net
            // connections, with every cookie accepted.
            CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));

			mainWebView = new WebView(this);

			mainWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mainWebView.getSettings().setJavaScriptEnabled(true);
			mainWebView.getSettings().setDomStorageEnabled(true);
            mainWebView.getSettings().setAllowFileAccess(true);

			// Loads bypass the cache. loadApp also clears it before each load.
			mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			enableCompatibleMixedContent(mainWebView);

            // Remote debugging of page content is enabled only on Lollipop or later, and only in
            // debug builds.
            if (!isKitKat && BuildConfig.DEBUG) {
	            WebView.setWebContentsDebuggingEnabled(true);
            }

			webViewClient = new MCWebViewClient(this);
			mainWebView.setWebViewClient(webViewClient);

			mainWebView.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                    String message = cm.sourceId() + ", " + cm.lineNumber() + ": " + cm.message();
                    switch (cm.messageLevel()) {
                        case DEBUG:
                            Log.d(TAG_JS, message);
                            break;
                        case ERROR:
                            Log.e(TAG_JS, message);
                            break;
                        case TIP:
                        case LOG:
                            Log.i(TAG_JS, message);
                            break;
                        case WARNING:
                            Log.w(TAG_JS, message);
                            break;
                    }
                    return true;
                }

                // The three buttons map to callback.invoke(origin, allow, retain): Allow grants
                // and remembers, Don't allow denies and remembers, Allow once grants without
                // remembering.
                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin,
                                                               final GeolocationPermissions.Callback callback) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MCActivity.this);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.use_location));
                    builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.allow),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callback.invoke(origin, true, true);
                                }
                            }).setNegativeButton(getResources().getString(R.string.dont_allow),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callback.invoke(origin, false, true);
                                }
                            }).setNeutralButton(getResources().getString(R.string.allow_once),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callback.invoke(origin, true, false);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                // legacy file chooser callback used by pre-Lollipop web views
                @SuppressWarnings("unused")
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    // No @Override, since the method has no declaration in this WebChromeClient.
                    Log.i(TAG, "Using outdated openFileChooser");

                    // A request that is still pending is answered with null before it is replaced,
                    // so the page isn't left waiting on it.
                    if (mFilePathCallbackKitKat != null) {
                        mFilePathCallbackKitKat.onReceiveValue(null);
                    }

                    mFilePathCallbackKitKat = uploadMsg;

                    // Without camera permission the chooser is deferred;
                    // onRequestPermissionsResult starts it once permission is granted, or answers
                    // the callback with null on denial.
                    if (checkCameraPermissions()) {
                        startFileChooserActivity();
                    }
                }

                //for Android 5.0+
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // As in the legacy path, an earlier pending request is released with null
                    // before this one takes its place.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }

                    mFilePathCallback = filePathCallback;

                    if (checkCameraPermissions()) {
                        startFileChooserActivity();
                    }

                    // Returning true tells the WebView that this activity will answer
                    // filePathCallback itself.
                    return true;
                }
            });

			// Runs only when the WebView is first created.
			loadApp();
		}

        // Each new layout gets the same WebView. onConfigurationChanged detaches it from the old
        // frame first, since a view can have only one parent.
        webViewFrame.addView(mainWebView);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onPostExecute receives the parsed version object, or null when there is none. With an
		// empty store, the first result is just saved. Afterwards a change in either field reloads
		// the page, saves the new values and shows a toast. For example, a stored revision "a1"
		// and a fetched "b2" trigger the reload. optString yields "" for a missing key, and the
		// comparison ignores case.
		MCDownloadFile dl = new MCDownloadFile(this, false, false) {
			@Override
			protected void onPostExecute(JSONObject version) {
				super.onPostExecute(version);
				Log.i(TAG, "version: " + version);
				if (version != null) {
					SharedPreferences sharedPref = context.getSharedPreferences("version", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					String current_branch = sharedPref.getString("branch", "");
					String current_revision = sharedPref.getString("revision", "");
					String new_branch = version.optString("branch");
					String new_revision = version.optString("revision");

					if (!current_branch.isEmpty() && !current_revision.isEmpty()) {
						if (!current_branch.equalsIgnoreCase(new_branch) || !current_revision.equalsIgnoreCase(new_revision)) {
							Log.i(TAG, "Updates available");
							if (mainWebView != null) {
								Log.i(TAG, "Reloading web view");
								mainWebView.stopLoading();
								mainWebView.clearCache(true);
								mainWebView.clearFormData();
								// Reloads at baseURL followed by "/#/", after clearing the cache
								// and form data.
								mainWebView.loadUrl(baseURL + "/#/");
							}
							editor.putString("branch", new_branch);
							editor.putString("revision", new_revision);
							editor.apply();
							Toast.makeText(context, "Updated my.Campus to latest version", Toast.LENGTH_SHORT).show();
						}
					} else {
						editor.putString("branch", new_branch);
						editor.putString("revision", new_revision);
						editor.apply();
					}
				}
			}
		};

		try {
			// The version file is read from baseURL followed by "/version.json".
			dl.execute(new URL(baseURL + "/version.json"));
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. The error state is cleared before loadApp
	 * so the new load starts clean.
	 */
	public void onRetry(View view) {
		webViewClient.clearError();
		hideRetry();
		loadApp();
	}

	protected void loadApp() {
		try {
			// baseURL must be set before setAppCookies, which reads its host. The cookies are set
			// before loadUrl so the first request already carries them.
			baseURL = new URL(getString(R.string.baseURL));
			setAppCookies();
			mainWebView.clearCache(true);
			mainWebView.loadUrl(baseURL.toString());
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid base URL for application");
			e.printStackTrace();
		}
	}

	/**
	 * Returns a comma-joined list such as "mailto,logout,geolocation,fileupload,tel". The order
	 * follows the HashSet and is not fixed.
	 */
	private String getSupportedCapabilities() {
		Set<String> capabilities = new HashSet<>();
		Map<String, String> packageNames = new HashMap<>();

		capabilities.add("mailto");
		capabilities.add("logout");
		capabilities.add("geolocation");
		capabilities.add("fileupload");

		// "tel" is offered only when the device has a telephony radio.
		if (hasPhone()) {
			capabilities.add("tel");
		}

		if (isKitKat) {
			capabilities.add("kitkat");
		}

		packageNames.put("fb", "com.facebook.katana");
		packageNames.put("gplus", "com.google.android.apps.plus");
		packageNames.put("twitter", "com.twitter.android");
		packageNames.put("youtube", "com.google.android.youtube");
		packageNames.put("instagram", "com.instagram.android");
		packageNames.put("flickr", "com.yahoo.mobile.client.android.flickr");
		packageNames.put("linkedin", "com.linkedin.android");

		// A key is added only when its mapped package is installed on the device.
		for (Map.Entry<String, String> entry : packageNames.entrySet()) {
			if (hasPackage(entry.getValue())) {
				capabilities.add(entry.getKey());
			}
		}

		String capString = TextUtils.join(",", capabilities);

		Log.i(TAG, "Capabilities: " + capString);

		return capString;
	}

	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as no phone, as does PHONE_TYPE_NONE.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The argument is a package name. NameNotFoundException means it is not installed.
	 */
	private boolean hasPackage(String uri) {
		try {
			getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void setAppCookies() {
		// These two cookies tell the page that it runs inside the Android app and which
		// capabilities are available.
		setCookie("myLornenixAppCookie", "android");
		setCookie("myLornenixNativeCapabilities", getSupportedCapabilities());
	}

	private void setCookie(String name, String value) {
		CookieManager cookieManager = CookieManager.getInstance();
		HttpCookie cookie = new HttpCookie(name, value);
		// The cookie is scoped to the host of baseURL and the whole path. 60*60*24*365 gives
		// 31536000 seconds, one year.
		cookie.setDomain(baseURL.getHost());
		cookie.setPath("/");
		cookie.setVersion(1);
		cookie.setMaxAge(60*60*24*365);
		// Written as a Set-Cookie header: HttpCookie.toString() quotes a version-1 value and drops
		// the max-age.
		cookieManager.setCookie(baseURL.toString(), cookie.getName() + "=" + cookie.getValue()
				+ "; Domain=" + cookie.getDomain() + "; Path=" + cookie.getPath() + "; Max-Age=" + cookie.getMaxAge());
	}

	@Override
	public void onBackPressed() {
		// Back moves through WebView history first and finishes the activity only when there is no
		// earlier page.
		if (mainWebView != null && mainWebView.canGoBack())
			mainWebView.goBack();
		else
			finish();
	}

	/**
	 * Three cases make sure the splash ends up a child of mainLayout: inflate and add it, re-add
	 * it when detached, or move it from another parent. If the retry controls are showing, they
	 * are removed and re-added after it so they stay drawn above the splash.
	 */
	protected void showSplash() {
		if (splashView == null) {
			splashView = (LinearLayout) ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.splash, mainLayout, false);
			mainLayout.addView(splashView);
		} else if (splashView.getParent() == null) {
			mainLayout.addView(splashView);
		} else if (splashView.getParent() != mainLayout) {
			((ViewGroup) splashView.getParent()).removeView(splashView);
			mainLayout.addView(splashView);
		}

		boolean isRetryVisible = false;

		if (retryControls != null && retryControls.getParent() == mainLayout) {
			mainLayout.removeView(retryControls);
			isRetryVisible = true;
		}

		if (isRetryVisible) {
			showRetry();
		}
	}

	/**
	 * The field is cleared, so the next showSplash inflates a fresh view.
	 */
	protected void hideSplash() {
		if (splashView != null) {
			mainLayout.removeView(splashView);
			splashView = null;
		}
	}

	protected void showSpinner() {
		// The base URL display appears only when the host differs from this fixed host.
		if (!baseURL.getHost().equals("my.campus.example")) {
			if (urlDisplay == null) {
				urlDisplay = (LinearLayout) ((LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.base_url_display, mainLayout, false);
				mainLayout.addView(urlDisplay);
			} else if (urlDisplay.getParent() == null) {
				mainLayout.addView(urlDisplay);
			} else if (urlDisplay.getParent() != mainLayout) {
				((ViewGroup) urlDisplay.getParent()).removeView(urlDisplay);
				mainLayout.addView(urlDisplay);
			}
		}

		// Same attach-or-move pattern as the splash view.
		if (loadingSpinner == null) {
			loadingSpinner = (ProgressBar) ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner, mainLayout, false);
			mainLayout.addView(loadingSpinner);
		} else if (loadingSpinner.getParent() == null) {
			mainLayout.addView(loadingSpinner);
		} else if (loadingSpinner.getParent() != mainLayout) {
			((ViewGroup) loadingSpinner.getParent()).removeView(loadingSpinner);
			mainLayout.addView(loadingSpinner);
		}
	}

	/**
	 * Both views are cleared so the next showSpinner inflates them again.
	 */
	protected void hideSpinner() {
		if (loadingSpinner != null) {
			mainLayout.removeView(loadingSpinner);
			loadingSpinner = null;
		}

		if (urlDisplay != null) {
			mainLayout.removeView(urlDisplay);
			urlDisplay = null;
		}
	}

	/**
	 * Same three cases as showSplash, so repeated calls never add the controls twice.
	 */
	protected void showRetry() {
		if (retryControls == null) {
			retryControls = (LinearLayout) ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.retry, mainLayout, false);
			mainLayout.addView(retryControls);
		} else if (retryControls.getParent() == null) {
			mainLayout.addView(retryControls);
		} else if (retryControls.getParent() != mainLayout) {
			((ViewGroup) retryControls.getParent()).removeView(retryControls);
			mainLayout.addView(retryControls);
		}
	}

	/**
	 * Cleared so showSplash no longer treats the controls as visible.
	 */
	protected void hideRetry() {
		if (retryControls != null) {
			mainLayout.removeView(retryControls);
			retryControls = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The activity is not recreated here. The WebView and any visible overlays are detached
		// from the old views, the layout is inflated again, and initUI re-attaches the same
		// WebView. The overlays that were showing are then restored.
		if (mainWebView != null) {
            webViewFrame.removeView(mainWebView);
        }

		boolean isSplashVisible = false;

		// Each overlay is recorded only if it was attached to the current mainLayout, so hidden
		// ones stay hidden.
		if (splashView != null && splashView.getParent() == mainLayout) {
			mainLayout.removeView(splashView);
			isSplashVisible = true;
		}

		boolean isSpinnerVisible = false;

		if (loadingSpinner != null && loadingSpinner.getParent() == mainLayout) {
			mainLayout.removeView(loadingSpinner);
			isSpinnerVisible = true;
		}

		boolean isRetryVisible = false;

		if (retryControls != null && retryControls.getParent() == mainLayout) {
			mainLayout.removeView(retryControls);
			isRetryVisible = true;
		}

		super.onConfigurationChanged(newConfig);

		// This replaces mainLayout and webViewFrame, which initUI looks up again.
		setContentView(R.layout.activity_main);

		initUI();

		// The restore order, splash then spinner then retry, sets their drawing order, so the
		// retry controls end up on top.
		if (isSplashVisible) {
			showSplash();
		}
		if (isSpinnerVisible) {
			showSpinner();
		}
		if (isRetryVisible) {
			showRetry();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the WebView's back/forward history into the activity state. onRestoreInstanceState
		// puts it back after onCreate has already started a load.
		mainWebView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mainWebView.restoreState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    private File createImageFile() throws IOException {
        // Produces a prefix of the form JPEG_yyyyMMdd_HHmmss_. createTempFile appends a unique
        // suffix and ".jpg" in the app's external pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Handles the request only when the callback for this platform level is pending: the
        // single-Uri one before Lollipop, the array one otherwise. Every other case goes to super.
        if (requestCode == INPUT_FILE_REQUEST_CODE && (isKitKat || mFilePathCallback != null) && (!isKitKat || mFilePathCallbackKitKat != null)) {
            Uri results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    // A picked document comes back as the data Uri.
                    results = intent.getData();
                }

                // if there is not data, then we may have taken a photo
                if (results == null) {
                    // The camera writes to the EXTRA_OUTPUT file and returns no data, so the saved
                    // photo Uri stands in for the result.
                    if (mCameraPhotoUri != null) {
                        results = mCameraPhotoUri;
                    }
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                // A cancel passes null quietly. Any other failure code also passes null, but shows
                // a toast first.
                Toast.makeText(this, "Unable to select file", Toast.LENGTH_LONG).show();
            }

            if (isKitKat) {
                mFilePathCallbackKitKat.onReceiveValue(results);
                mFilePathCallbackKitKat = null;
            } else {
                if (results != null) {
                    // The array callback gets a one-element array for a result and null for none.
                    mFilePathCallback.onReceiveValue(new Uri[]{results});
                } else {
                    mFilePathCallback.onReceiveValue(null);
                }
                // Cleared so a later reply can't answer a request that is already finished.
                mFilePathCallback = null;
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
