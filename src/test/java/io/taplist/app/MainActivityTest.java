package io.taplist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String DISPLAY_URL = "https://brewboard.example/display/";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TaplistWebView webView;

    /** Starts the app as the launcher does: the launcher intent opens the splash, which opens MainActivity. */
    private void launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertTrue(splash.isFinishing());
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_webview);
    }

    /** Calls the page's bridge, as the page's script would, then runs what it posted. */
    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = webViewShadow().getJavascriptInterface("androidBridge");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                idle(0);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowWebView webViewShadow() {
        return shadowOf((WebView) webView);
    }

    private WebViewClient client() {
        return webViewShadow().getWebViewClient();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void bringUp() throws Exception {
        bridge("heartbeat");
        bridge("heartbeat");
    }

    private Class<?> nextStartedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void httpError(String url, int status) {
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", status, "Error",
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
        client().onReceivedHttpError(webView, request(url), response);
    }

    private AlertDialog openMenu() {
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startLoadsTheDisplayUrlWithTheFloaterAndTaggedUserAgent() {
        launch();
        assertEquals(DISPLAY_URL, webViewShadow().getLastLoadedUrl());
        assertEquals("Loading...", text(R.id.floater_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floater).getVisibility());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TaplistAndroid/10103 ("
                + Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + Build.FINGERPRINT + ')'));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoHeartbeatsBringThePageUpAndHideTheFloater() throws Exception {
        launch();
        bridge("heartbeat");
        assertEquals("Connected! Loading taps...", text(R.id.floater_text));
        bridge("heartbeat");
        idle(1);
        assertEquals(View.GONE, activity.findViewById(R.id.floater).getVisibility());
    }

    @Test
    public void watchdogDisconnectsWhenHeartbeatsStopThenReloads() throws Exception {
        launch();
        bridge("heartbeat");
        bridge("setWatchdogTimeoutSeconds", 3);
        assertEquals(5, bridge("getWatchdogTimeoutSeconds"));
        idle(4);
        bridge("heartbeat");
        idle(4);
        assertEquals(DISPLAY_URL, webViewShadow().getLastLoadedUrl());
        idle(2);
        assertEquals("about:blank", webViewShadow().getLastLoadedUrl());
        assertEquals("We had a problem. Reconnecting soon...", text(R.id.floater_text));
        idle(10);
        assertEquals(DISPLAY_URL, webViewShadow().getLastLoadedUrl());
        assertEquals("Reconnecting...", text(R.id.floater_text));
    }

    @Test
    public void mainUrlErrorRetriesAfterFiveSecondsAndOtherUrlsAreIgnored() {
        launch();
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "Host lookup failed", DISPLAY_URL + "app.js");
        assertEquals("Loading...", text(R.id.floater_text));
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", DISPLAY_URL);
        assertEquals("Couldn't load the taps, retrying in a few...", text(R.id.floater_text));
        assertEquals("Reason: Couldn't connect to server.", text(R.id.floater_subtext));
        idle(5);
        assertEquals("Reconnecting...", text(R.id.floater_text));
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "Host lookup failed", DISPLAY_URL);
        assertEquals("Reason: Host lookup failed (-2)", text(R.id.floater_subtext));
        controller.stop();
        idle(10);
        assertEquals("about:blank", webViewShadow().getLastLoadedUrl());
        controller.start();
        assertEquals(DISPLAY_URL, webViewShadow().getLastLoadedUrl());
    }

    @Test
    public void httpErrorsOfTheMainUrlRetryAndServerErrorsWaitTenSeconds() {
        launch();
        httpError(DISPLAY_URL + "logo.png", 500);
        assertEquals("Loading...", text(R.id.floater_text));
        httpError(DISPLAY_URL, 503);
        assertEquals("Temporary server error, retrying in a few...", text(R.id.floater_text));
        assertEquals("Remote error: 503", text(R.id.floater_subtext));
        idle(5);
        assertEquals("Temporary server error, retrying in a few...", text(R.id.floater_text));
        idle(5);
        assertEquals("Reconnecting...", text(R.id.floater_text));
        httpError(DISPLAY_URL, 404);
        assertEquals("Couldn't load the taps, retrying in a few...", text(R.id.floater_text));
    }

    @Test
    public void pageIsToldTheNetworkStatusOnceUp() throws Exception {
        launch();
        client().onPageFinished(webView, DISPLAY_URL);
        assertEquals(DISPLAY_URL, webViewShadow().getLastLoadedUrl());
        bringUp();
        client().onPageFinished(webView, DISPLAY_URL);
        assertEquals("javascript:onHostMessage(\"network-connected\", null)", webViewShadow().getLastLoadedUrl());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals("javascript:onHostMessage(\"network-disconnected\", null)", webViewShadow().getLastLoadedUrl());
    }

    @Test
    public void screenshotIsUploadedAsPngWithTheRequestData() throws Exception {
        final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shot", exchange -> {
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            launch();
            bridge("takeScreenshot", "http://127.0.0.1:" + server.getAddress().getPort() + "/shot", "{\"id\":7}");
            String body = bodies.poll(20, TimeUnit.SECONDS);
            assertNotNull(body);
            assertTrue(body.startsWith("multipart/form-data; boundary="));
            assertTrue(body.contains("name=\"image\"; filename=\"screenshot.png\"\r\nContent-Type: image/png\r\n\r\n\u0089PNG"));
            assertTrue(body.contains("name=\"data\"\r\n\r\n{\"id\":7}\r\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void diagCommandsAreAcknowledgedAndRun() throws Exception {
        launch();
        assertEquals("NACK", bridge("diagCommand", "format-disk", null));
        assertEquals("ACK", bridge("diagCommand", "show-message", "Hello taps"));
        assertEquals("Hello taps", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
        assertEquals("ACK", bridge("diagCommand", "reload-app", null));
        assertEquals(SplashActivity.class, nextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void diagShutdownFinishesWithoutRelaunching() throws Exception {
        launch();
        assertEquals("ACK", bridge("diagCommand", "shutdown-app", null));
        assertTrue(activity.isFinishing());
        assertNull(nextStartedActivity());
    }

    @Test
    public void diagResetClearsSettingsAndCookiesThenReloads() throws Exception {
        new LocalSettings(context).setEnvironment(Environment.Staging);
        CookieManager.getInstance().setCookie(DISPLAY_URL, "taplist_access_code=abc");
        launch();
        assertEquals("ACK", bridge("diagCommand", "reset-app", null));
        assertEquals(Environment.Production, new LocalSettings(context).getEnvironment());
        assertNull(CookieManager.getInstance().getCookie(DISPLAY_URL));
        assertTrue(webViewShadow().wasClearCacheCalled());
        assertEquals(SplashActivity.class, nextStartedActivity());
    }

    @Test
    public void bugReportsFromThePageAndTheMenuGoToAcra() throws Exception {
        final BlockingQueue<String> traces = new ArrayBlockingQueue<>(2);
        ACRA.getErrorReporter().setReportSender((ctx, report) -> traces.add(report.get(ReportField.STACK_TRACE)));
        launch();
        bridge("sendBugreport", "42");
        assertTrue(traces.poll(20, TimeUnit.SECONDS).contains("Push-requested bugreport: id=42"));
        shadowOf(openMenu()).clickOnItem(3);
        assertTrue(traces.poll(20, TimeUnit.SECONDS).contains("User-generated bug report."));
        assertEquals("Bug report sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPageSavesTheAccessCodeFromItsCookies() {
        launch();
        CookieManager.getInstance().setCookie(DISPLAY_URL, "theme=dark");
        CookieManager.getInstance().setCookie(DISPLAY_URL, "taplist_access_code=XYZ");
        client().onPageFinished(webView, DISPLAY_URL);
        assertEquals("XYZ", ACRA.getErrorReporter().getCustomData("taplist_access_code"));
        assertEquals("XYZ", context.getSharedPreferences("taplist_settings", 0).getString("access_code", null));
        CookieManager.getInstance().removeAllCookies(null);
        client().onPageFinished(webView, DISPLAY_URL);
        assertEquals("XYZ", context.getSharedPreferences("taplist_settings", 0).getString("access_code", null));
    }

    @Test
    public void menuKeysAndTouchOpenTheSettingsMenuOtherKeysPass() {
        launch();
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        KeyEvent longPress = KeyEvent.changeFlags(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_LONG_PRESS);
        assertTrue(webView.dispatchKeyEvent(longPress));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Help", "Reload app", "Reset", "Send bug report"),
                Arrays.asList(shadowOf(menu).getItems()));
        menu.dismiss();

        AlertDialog byMenuKey = openMenu();
        assertTrue(byMenuKey.isShowing());
        long now = SystemClock.uptimeMillis();
        assertTrue(webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertFalse(byMenuKey.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void menuShowsHelpAndResetsAfterConfirming() {
        new LocalSettings(context).setEnvironment(Environment.Local);
        launch();
        shadowOf(openMenu()).clickOnItem(0);
        assertEquals("Brewboard v1.1.3 Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(openMenu()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really reset?", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Environment.Production, new LocalSettings(context).getEnvironment());
        assertEquals(SplashActivity.class, nextStartedActivity());
    }

    @Test
    public void debugBuildChoosesTheEnvironmentAndReloadsTheWebView() {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        AlertDialog menu = openMenu();
        assertEquals(6, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(4);
        assertEquals(1, webViewShadow().getReloadInvocations());
        assertEquals("Webview reloaded.", ShadowToast.getTextOfLatestToast());

        shadowOf(openMenu()).clickOnItem(5);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Production", "Canary", "Staging", "Local"),
                Arrays.asList(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(1);
        assertEquals(Environment.Canary, new LocalSettings(context).getEnvironment());
        assertEquals(SplashActivity.class, nextStartedActivity());

        launch();
        assertEquals("https://canary.brewboard.example/display/", webViewShadow().getLastLoadedUrl());
        assertEquals("Environment: Canary", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backButtonIsTrackedAndExits() {
        launch();
        activity.onBackPressed();
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.equals("exit_back_button")));
        assertTrue(activity.isFinishing());
    }
}
