/*
 * Keeps a full-screen web page running in a custom WebView and watches it with a small state
 * machine. onStart loads the display URL. Errors on that URL move to retry states that reload
 * after a delay. Heartbeats from the page, sent through the JavaScript bridge, move LOADING to
 * UP_WAIT and then to UP. A watchdog started in UP_WAIT is re-armed by each heartbeat; if the page
 * goes quiet for the whole timeout, it is blanked and reloaded through DISCONNECTED. Key presses
 * and touches open a settings menu whose items reload, reset or switch the environment by
 * relaunching SplashActivity.
 */
package io.taplist.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ACRA;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    // Intent extra telling why the app was relaunched.
    static final String LAUNCH_REASON = "launch-reason";
    /**
     * Values for the LAUNCH_REASON extra, which MainReceiver sets when it relaunches the app after
     * a package replace or a boot.
     */
    static final String LAUNCH_REASON_REPLACED = "replaced";
    static final String LAUNCH_REASON_REBOOTED = "rebooted";

    /**
     * Registered in onStart and unregistered in onStop, so connectivity changes are only seen
     * while the activity is started.
     */
    private static final IntentFilter CONNECTIVITY_FILTER =
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Delay before RELOADING after a network error or an HTTP status below 500; statuses of 500
     * and up wait RETRY_SERVER_ERROR_WAIT_MILLIS instead.
     */
    private static final int RETRY_WAIT_MILLIS = 5000;
    private static final int RETRY_SERVER_ERROR_WAIT_MILLIS = 10000;
    /**
     * Starting watchdog window; the page can change it through setWatchdogTimeoutSeconds, with a
     * floor of 5000 ms.
     */
    private static final int DEFAULT_WATCHDOG_TIMEOUT_MILLIS = 30000;

    // Adjustable at runtime from the web app.
    private int mWatchdogTimeoutMillis = DEFAULT_WATCHDOG_TIMEOUT_MILLIS;

    private TaplistWebView mWebView;
    private Dialog mDialog;

    private View mFloater;
    private ProgressBar mFloaterProgress;
    private TextView mFloaterText;
    private TextView mFloaterSubtext;

    /**
     * Loaded on LOADING and RELOADING; the error callbacks compare against it with exact string
     * equality, so an error on any other URL, even one differing only by a trailing slash, is
     * ignored.
     */
    private String mLoadUrl;
    /**
     * Reset to zero on every load; UP_WAIT only advances to UP once this reaches 2.
     */
    private int mHeartbeatCount = 0;
    /**
     * Starts at INITIAL so that the first setState(LOADING) from onStart is not skipped by the
     * same-state check.
     */
    private State mState = State.INITIAL;
    private ImageUploader mImageUploader;
    private Tracker mTracker;
    private LocalSettings mSettings;

    private class WebViewBridge {

        /**
         * Called by the web app as a heartbeat; keeps the watchdog alive.
         */
        @JavascriptInterface
        public void heartbeat() {
            // Posting moves onHeartbeat, which changes views and mState, onto the main thread.
            mHandler.post(mHeartbeatRunnable);
        }

        /**
         * Takes a screenshot and uploads it.
         *
         * @param url The URL to upload to.
         */
        @JavascriptInterface
        public void takeScreenshot(final String url, final String requestData) {
            // Capture and upload queueing run on the main thread through mHandler; the page gets
            // no result back from this call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Taking screenshot: " + url);
                    try {
                        Bitmap screenshot = mWebView.takeScreenshot();
                        mImageUploader.uploadImage(screenshot, url, requestData);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "Screenshot upload ran out of memory", e);
                        sendBugreport(null);
                    }
                    Log.d(TAG, "Upload queued!");
                }
            });
        }

        /**
         * Diagnostic commands sent by the web app.
         */
        @JavascriptInterface
        public String diagCommand(String command, String data) {
            // Returns "ACK" for a known command and "NACK" otherwise. The app-level actions are
            // only posted, so an ACK means queued: for example, "reload-app" returns before the
            // activity relaunches.
            switch (command) {
                case "reset-app":
                    mHandler.post(mResetAppRunnable);
                    return "ACK";
                case "reload-app":
                    mHandler.post(mReloadAppRunnable);
                    return "ACK";
                case "shutdown-app":
                    mHandler.post(mShutdownAppRunnable);
                    return "ACK";
                case "show-message":
                    Toast.makeText(MainActivity.this, data, Toast.LENGTH_LONG).show();
                    return "ACK";
                default:
                    return "NACK";
            }
        }

        @JavascriptInterface
        public void setWatchdogTimeoutSeconds(int timeout) {
            int prevTimeoutMillis = mWatchdogTimeoutMillis;
            // Seconds are converted to milliseconds and clamped below at 5000: a timeout of 2
            // gives 5000, and 45 gives 45000. When the value changes, the pending expiry is
            // re-armed with the new window; kickWatchdog does nothing if the watchdog is not
            // running.
            int newTimeoutMillis = Math.max(timeout * 1000, 5000);
            if (newTimeoutMillis != prevTimeoutMillis) {
                Log.i(TAG, "Updating watchdog timeout from " + prevTimeoutMillis + " to " + newTimeoutMillis);
                mWatchdogTimeoutMillis = newTimeoutMillis;
                kickWatchdog();
            }
        }

        @JavascriptInterface
        public int getWatchdogTimeoutSeconds() {
            // Integer division; the setter only stores whole seconds, so the value round-trips
            // (for example, 45000 reads back as 45).
            return mWatchdogTimeoutMillis / 1000;
        }

        @JavascriptInterface
        public void sendBugreport(String text) {
            // The text becomes the report id in the message, so a null argument yields "id=null".
            Exception e = new Exception("Push-requested bugreport: id=" + text);
            ACRA.getErrorReporter().handleException(e);
        }
    }

    /**
     * Created during construction on the main thread, so every posted Runnable runs on the main
     * looper.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.onHeartbeat();
        }
    };


    private final Runnable mDoRetryRunnable = new Runnable() {
        @Override
        public void run() {
            setState(State.RELOADING);
        }
    };


    /**
     * Rechecks the flag so that an expiry already queued does nothing once stopWatchdog has
     * cleared it.
     */
    private final Runnable mWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mWatchdogIsRunning.get()) {
                return;
            }
            onWatchdogExpired();
        }
    };

    /**
     * True from startWatchdog until stopWatchdog; compareAndSet makes repeated starts or stops
     * no-ops.
     */
    private final AtomicBoolean mWatchdogIsRunning = new AtomicBoolean(false);

    private final Runnable mReloadAppRunnable = new Runnable() {
        @Override
        public void run() {
            doReloadApp();
        }
    };

    private final Runnable mResetAppRunnable =
            new Runnable() {
                @Override
                public void run() {
                    doReset();
                }
            };

    private final Runnable mShutdownAppRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Exiting app.");
            // Ends the activity and also removes its task from the recent-apps list.
            finishAndRemoveTask();
        }
    };

    private final BroadcastReceiver mConnectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Connectivity changed!");
            // sendNetworkStatus ignores this unless the state is UP.
            sendNetworkStatus();
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d(TAG, "onLoadResource:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished:" + url);
            // During the first load the state is not yet UP, so this push is skipped; it only
            // reaches the page on later page finishes.
            sendNetworkStatus();

            // Report the access code from the cookies to ACRA and persist it.
            String cookie = CookieManager.getInstance().getCookie(url);
            // A missing or empty code leaves the previously saved code and crash-report field
            // untouched.
            String accessCode = Utils.getTaplistAccessCode(cookie);
            if (!Strings.isNullOrEmpty(accessCode)) {
                ACRA.getErrorReporter().putCustomData("taplist_access_code", accessCode);
                mSettings.setAccessCode(accessCode);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            int statusCode = errorResponse.getStatusCode();
            Log.d(TAG, "onReceivedHttpError:" + request.getUrl() + ": " + statusCode);
            // Only failures of the main URL matter; subresource errors are ignored. For example, a
            // 503 goes to RETRY_SERVER_ERROR with a 10 s wait, and a 404 goes to RETRY with a 5 s
            // wait.
            if (mLoadUrl.equals(request.getUrl().toString())) {
                // Set before setState; both retry states make the subtext visible but leave its
                // text alone.
                mFloaterSubtext.setText("Remote error: " + statusCode);
                if (statusCode >= 500) {
                    setState(State.RETRY_SERVER_ERROR);
                } else {
                    setState(State.RETRY);
                }
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "WebViewClient error: " + description + " url " + failingUrl);

            // Ignore errors that don't have to do with the base URL.
            if (!mLoadUrl.equals(failingUrl)) {
                Log.d(TAG, "Failing url '" + failingUrl + "' does not equal load url '" + mLoadUrl + "'");
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                Log.d(TAG, "Retrying because base URL failed.");
                setState(State.RETRY);
                mFloaterSubtext.setText("Reason: " + webviewErrorToString(errorCode, description));
            }
        }
    };

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Mirrors page console output to logcat under its own tag; returning true marks the
            // message as handled.
            Log.d("TaplistConsole", String.format("%s:%s %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message()));
            return true;
        }
    };

    /**
     * Only ERROR_CONNECT gets a fixed sentence; any other code shows the description plus the
     * code, so code -2 with description "host lookup" gives "host lookup (-2)".
     */
    static String webviewErrorToString(int errorCode, String description) {
        if (errorCode == WebViewClient.ERROR_CONNECT) {
            return "Couldn't connect to server.";
        }
        return description + " (" + errorCode + ")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaplistApplication app = (TaplistApplication) getApplication();
        mSettings = app.getSettings();

        setContentView(R.layout.activity_main);

        mTracker = app.getTracker();
        mLoadUrl = app.getDisplayUrl();

        mImageUploader = new ImageUploader(getApplicationContext());
        mHeartbeatCount = 0;

        // Cache floater components.
        mFloater = findViewById(R.id.floater);
        mFloaterProgress = findViewById(R.id.floater_progress);
        mFloaterText = findViewById(R.id.floater_text);
        mFloaterSubtext = findViewById(R.id.floater_subtext);


        // Load the web view.

        mWebView = findViewById(R.id.main_webview);
        // A long press of D-pad center or a Menu key release opens the settings menu. Every motion
        // event opens it as well and is consumed, so the page never receives touches.
        mWebView.setListener(new TaplistWebView.Listener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    // Long click on center button.
                    showSettingsDialog();
                    return true;  // Eat the event.
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    showSettingsDialog();
                    return true;  // Eat the event.
                }
                return false;
            }

            @Override
            public boolean onMotionEvent(MotionEvent event) {
                showSettingsDialog();
                return true; // true=  eat.
            }
        });

        if (app.isDebugBuild()) {
            // Remote inspection of the page is enabled only for debug builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        // Modify User-Agent
        String defaultUa = webSettings.getUserAgentString();
        // Appends an app token to the default agent: the fixed number 10103, then manufacturer,
        // model and build fingerprint in parentheses.
        String newUa = defaultUa + ' '
                + "TaplistAndroid/" + 10103 + " ("
                + Build.MANUFACTURER + ' '
                + Build.MODEL + ' '
                + Build.FINGERPRINT + ')';
        webSettings.setUserAgentString(newUa);
        Log.d(TAG, "Default user agent: " + webSettings.getUserAgentString());

        // Wire up JS extension.
        WebViewBridge bridge = new WebViewBridge();
        // Page scripts reach the WebViewBridge methods as window.androidBridge.
        mWebView.addJavascriptInterface(bridge, "androidBridge");

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    @Override
    protected void onStart() {
        // Marks the app as running so MainReceiver will relaunch it after a reboot or update, then
        // starts loading. After a stop the state is DISCONNECTED, so LOADING is a real change and
        // reloads the page.
        super.onStart();

        mSettings.setRunning(true);
        setState(State.LOADING);
        registerReceiver(mConnectivityChangedReceiver, CONNECTIVITY_FILTER);
        Environment env = mSettings.getEnvironment();
        if (env != Environment.Production) {
            Toast.makeText(this, "Environment: " + env, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        setState(State.DISCONNECTED);
        // Drops the retry that DISCONNECTED or an earlier error queued; onStart loads the page again.
        mHandler.removeCallbacks(mDoRetryRunnable);
        // Closes any open menu or dialog so none stays attached while the activity is stopped.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Cleared so MainReceiver ignores boot and package-replace broadcasts after the user has
        // left the app.
        mSettings.setRunning(false);
        // Drops a heartbeat that was posted but not yet run, so it cannot act on the DISCONNECTED
        // state.
        mHandler.removeCallbacks(mHeartbeatRunnable);
        unregisterReceiver(mConnectivityChangedReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Logged before the default handling, which finishes the activity.
        mTracker.logEvent("exit_back_button");
        super.onBackPressed();
    }

    private void startWatchdog() {
        // The flag is only set if it was clear, so re-entering UP_WAIT does not restart an already
        // running watchdog.
        if (!mWatchdogIsRunning.compareAndSet(false, true)) {
            // Was running already.
            return;
        }
        Log.d(TAG, "Watchdog started, timeout=" + mWatchdogTimeoutMillis + "ms");
        kickWatchdog();
    }

    /**
     * Replaces any pending expiry with a fresh one, so heartbeats arriving more often than the
     * timeout keep it from firing; with 30000 ms and a heartbeat every 10 s, it never expires.
     */
    private void kickWatchdog() {
        if (!mWatchdogIsRunning.get()) {
            return;
        }
        mHandler.removeCallbacks(mWatchdogRunnable);
        mHandler.postDelayed(mWatchdogRunnable, mWatchdogTimeoutMillis);
    }

    private void stopWatchdog() {
        if (!mWatchdogIsRunning.compareAndSet(true, false)) {
            // Was not running already.
            return;
        }
        Log.d(TAG, "Watchdog stopped.");
        mHandler.removeCallbacks(mWatchdogRunnable);
    }

    /**
     * Stops the watchdog first; the stopWatchdog inside DISCONNECTED then finds the flag already
     * clear and returns.
     */
    private void onWatchdogExpired() {
        Log.e(TAG, "Watchdog expired, timeout=" + mWatchdogTimeoutMillis + "ms");
        stopWatchdog();
        mTracker.logEvent("taplist_watchdog_timeout");
        setState(State.DISCONNECTED);
    }

    private void sendMessage(String message) {
        sendMessage(message, null);
    }

    /**
     * Delivers a message by loading a javascript: URL that calls the page's global onHostMessage;
     * sendMessage("network-connected") runs onHostMessage("network-connected", null).
     */
    private void sendMessage(String message, JSONObject data) {
        String dataString;
        if (data == null) {
            dataString = "null";
        } else {
            dataString = data.toString();
        }
        mWebView.loadUrl("javascript:onHostMessage(\"" + message + "\", " + dataString + ")");
    }

    private void sendNetworkStatus() {
        // Only an UP page is told about the network; it is also told through setNetworkAvailable
        // on the WebView.
        if (mState != State.UP) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean networkConnected = activeNetwork != null && activeNetwork.isConnected();
        mWebView.setNetworkAvailable(networkConnected);
        sendMessage(networkConnected ? "network-connected" : "network-disconnected");
    }

    /**
     * Same-state calls return early, so a second RETRY while one is pending posts no extra retry.
     * mState is assigned only after the switch, so code inside a case still sees the old state,
     * and the default case throws for INITIAL without changing mState.
     */
    private void setState(State newState) {
        if (newState == mState) {
            return;
        }

        Log.d(TAG, "setState " + newState);

        switch (newState) {
            case LOADING:
            case RELOADING:
                Log.d(TAG, "Loading/reloading: " + mLoadUrl);
                mTracker.logEvent("taplist_loading");
                mFloater.setVisibility(View.VISIBLE);
                if (newState == State.LOADING) {
                    mFloaterText.setText(R.string.status_loading);
                } else {
                    mFloaterText.setText(R.string.status_reconnecting);
                }
                // Reset so that UP requires two heartbeats from the newly loaded page, not from
                // the previous one.
                mHeartbeatCount = 0;
                mFloaterSubtext.setVisibility(View.INVISIBLE);
                mFloaterProgress.setIndeterminate(true);
                mFloaterProgress.setProgress(0);
                mWebView.loadUrl(mLoadUrl);
                break;

            case RETRY:
                mTracker.logEvent("taplist_retrying");
                mWebView.stopLoading();
                mFloaterText.setText(R.string.retry_text);
                mFloaterSubtext.setVisibility(View.VISIBLE);
                // When this fires, mDoRetryRunnable moves to RELOADING, which loads mLoadUrl
                // again.
                mHandler.postDelayed(mDoRetryRunnable, RETRY_WAIT_MILLIS);
                mFloaterProgress.setIndeterminate(true);
                mFloaterProgress.setProgress(0);
                break;

            case RETRY_SERVER_ERROR:
                mTracker.logEvent("taplist_retrying");
                mWebView.stopLoading();
                mFloaterText.setText("Temporary server error, retrying in a few...");
                mFloaterSubtext.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mDoRetryRunnable, RETRY_SERVER_ERROR_WAIT_MILLIS);
                mFloaterProgress.setIndeterminate(true);
                mFloaterProgress.setProgress(0);
                break;

            case UP_WAIT:
                startWatchdog();
                mTracker.logEvent("taplist_up_wait");
                // Cancels a retry still queued from an earlier error, since the page is now
                // reporting in.
                mHandler.removeCallbacks(mDoRetryRunnable);
                mFloaterText.setText("Connected! Loading taps...");
                mFloaterSubtext.setVisibility(View.INVISIBLE);
                mFloaterProgress.setIndeterminate(false);
                mFloaterProgress.setProgress(100);
                break;

            case UP:
                mTracker.logEvent("taplist_loaded");
                // The watchdog stays running in UP; only the floater is faded away.
                hideFloater();
                break;

            case DISCONNECTED:
                stopWatchdog();
                mTracker.logEvent("taplist_disconnected");
                // Blanking the page stops its scripts and therefore its heartbeats until the retry
                // reloads it.
                mWebView.loadUrl("about:blank");
                if (!isFinishing()) {
                    mFloater.setVisibility(View.VISIBLE);
                    mFloaterText.setText("We had a problem. Reconnecting soon...");
                    mFloaterSubtext.setVisibility(View.VISIBLE);
                    mFloaterSubtext.setText("Reason: Taps did not load.");
                    mFloaterProgress.setIndeterminate(true);
                    mFloaterProgress.setProgress(0);
                    // The 10 s retry is skipped while finishing; onStop removes it right after
                    // this state is entered.
                    mHandler.postDelayed(mDoRetryRunnable, 10000);
                }
                break;
            default:
                throw new RuntimeException("Illegal state!");  // This would be fatal.
        }

        mState = newState;
    }

    private void hideFloater() {
        // Fades the floater out over 500 ms and only sets it GONE when the animation ends; LOADING
        // and DISCONNECTED set it VISIBLE again.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFloater.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFloater.startAnimation(anim);
    }

    /**
     * The first heartbeat after a load raises the count to 1; its kickWatchdog does nothing
     * because the watchdog is not running yet, and UP_WAIT then starts it. The second heartbeat
     * raises the count to 2 and moves to UP. Later heartbeats only re-arm the watchdog.
     */
    private void onHeartbeat() {
        mHeartbeatCount++;
        kickWatchdog();
        if (mState == State.LOADING || mState == State.RELOADING) {
            setState(State.UP_WAIT);
        } else if (mState == State.UP_WAIT && mHeartbeatCount >= 2) {
            // Two valid heartbeats and we think we're definitely up.
            setState(State.UP);
        }
    }

    private void doReset() {
        mTracker.logEvent("taplist_reset");
        mWebView.clearCache(true);
        mSettings.clear();
        // Cookie removal is asynchronous, so the relaunch runs in its callback, after the cookies
        // are gone.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                Log.d(TAG, "Cookies cleared: " + aBoolean);
                doReloadApp();
            }
        });
    }

    /**
     * Relaunches through SplashActivity and finishes this activity. NO_HISTORY keeps the splash
     * screen off the back stack, and the page is blanked so it stops running while this activity
     * winds down.
     */
    private void doReloadApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
        }
        if (!isFinishing()) {
            finish();
        }
    }

    //
    // Dialogs
    //

    private void showHelpDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Brewboard v1.1.3 Help");
        dialog.setMessage(
                Html.fromHtml(
                        "The Brewboard app is designed to be controlled remotely, from your Brewboard account." +
                                "<br/><br/>" +
                                "Please visit the <b>brewboard.example/help</b> for additional options and help."
                )
        );
        dialog.setPositiveButton("Ok", null);
        showDialog(dialog);
    }

    private void showResetDialog() {
        // On confirmation, doReset clears cache, settings and cookies before relaunching.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Really reset?");
        dialog.setMessage("Resetting the app will disconnect this display from your Brewboard account." +
                " You'll need to re-link this device if you want to use it again.");
        dialog.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doReset();
            }
        });
        dialog.setNegativeButton("Cancel", null);
        showDialog(dialog);
    }

    private void showDebugHostDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Environment");
        final Environment env = mSettings.getEnvironment();
        // Maps the current environment to a list index: Canary is 1, Staging is 2, Local is 3, and
        // Production or any other value is 0. The indices are assumed to follow the order of
        // R.array.environments, in both directions.
        int checked = 0;
        switch (env) {
            case Canary:
                checked = 1;
                break;
            case Staging:
                checked = 2;
                break;
            case Local:
                checked = 3;
                break;
        }
        dialog.setSingleChoiceItems(R.array.environments, checked,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Environment newEnv;
                        switch (item) {
                            case 0:
                            default:
                                newEnv = Environment.Production;
                                break;
                            case 1:
                                newEnv = Environment.Canary;
                                break;
                            case 2:
                                newEnv = Environment.Staging;
                                break;
                            case 3:
                                newEnv = Environment.Local;
                                break;
                        }
                        // Choosing the environment already in use only closes the dialog; any
                        // other choice is saved and the app is relaunched.
                        if (newEnv != env) {
                            mSettings.setEnvironment(newEnv);
                            doReloadApp();
                        }
                        dialog.dismiss();
                    }
                });
        showDialog(dialog);
    }

    private void reloadWebView() {
        mWebView.reload();
        Toast.makeText(this, "Webview reloaded.", Toast.LENGTH_SHORT).show();
    }

    private void triggerBugReport() {
        ACRA.getErrorReporter().handleException(new Exception("User-generated bug report."));
        Toast.makeText(this, "Bug report sent!", Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps at most one dialog open, dismissing the previous one before showing the new one.
     */
    private void showDialog(AlertDialog.Builder dialog) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = dialog.show();
    }

    private void showSettingsDialog() {
        final TaplistApplication app = (TaplistApplication) getApplication();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Settings Menu");
        dialog.setItems(
                app.isDebugBuild()
                        ? R.array.main_menu_debug_items
                        : R.array.main_menu_items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Clicked settings menu item " + which);
                        // The item index picks the action, so positions 0 to 5 must line up with
                        // the entries of whichever array was shown.
                        switch (which) {
                            case 0:
                                showHelpDialog();
                                break;
                            case 1:
                                doReloadApp();
                                break;
                            case 2:
                                showResetDialog();
                                break;
                            case 3:
                                triggerBugReport();
                                break;
                            case 4:
                                reloadWebView();
                                break;
                            case 5:
                                showDebugHostDialog();
                                break;
                        }
                    }
                });
        // The listener is empty; the button closes the menu through the dialog's default
        // dismissal.
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Clears the reference so showDialog and onStop do not dismiss a dialog that is already
        // gone, unless a dialog opened from the menu has taken its place.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDialog == dialog) {
                    mDialog = null;
                }
            }
        });
        showDialog(dialog);
    }

    /**
     * Transitions: INITIAL to LOADING in onStart. LOADING or RELOADING go to UP_WAIT, then UP, on
     * heartbeats. Errors go to RETRY or RETRY_SERVER_ERROR, then RELOADING after a delay. Watchdog
     * expiry or onStop go to DISCONNECTED, which reloads after 10 s unless finishing or stopped.
     */
    enum State {
        INITIAL,
        LOADING,
        RELOADING,
        RETRY,
        RETRY_SERVER_ERROR,
        UP_WAIT,
        UP,
        DISCONNECTED,
    }

}
