/*
 * Tests the web view screen one behaviour at a time. start builds the activity with no intent
 * extras, keeps it and its WebView in fields, and returns the controller for later lifecycle
 * steps. Each test then drives the WebViewClient, WebChromeClient, JavaScript bridge, sensor
 * manager or key handling through Robolectric shadows and checks loaded URLs, toasts, dialogs,
 * started intents and the "testContextSp" preferences the activity writes.
 */
package com.lormebex.sdoifusjsfdjoi2398WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lormebex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The web view screen's jobs, started as the splash starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private Application app;
    private SharedPreferences preferences;
    private asd2WebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The activity's preferences: "name" holds the URL to open and "ec" counts load errors.
        preferences = app.getSharedPreferences("testContextSp", Context.MODE_PRIVATE);
    }

    private ActivityController<asd2WebViewActivity> start() {
        // setup runs the activity through creation and resume, so its web view, clients and
        // listeners exist before a test acts.
        ActivityController<asd2WebViewActivity> screen = Robolectric.buildActivity(asd2WebViewActivity.class).setup();
        activity = screen.get();
        webView = activity.findViewById(R.id.WV_Id);
        return screen;
    }

    @Test
    public void opensTheSavedUrl() {
        preferences.edit().putString("name", "http://localhost:8000/saved").commit();
        start();
        assertEquals("http://localhost:8000/saved", shadowOf(webView).getLastLoadedUrl());
        // Mixed content is never allowed, so an https page cannot load http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void loadErrorCountsAndAlerts() {
        start();
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; one error shows a toast with the
        // description, raises "ec" from 0 to 1 and opens an alert dialog.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://localhost:8000/");
        assertEquals("err: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(1, preferences.getInt("ec", 0));
        assertEquals("网络异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void bridgeGivesAppAndDeviceInfoAndSetsTheStatusBar() throws Exception {
        // Without READ_PHONE_STATE the bridge's "imei" field falls back to the ANDROID_ID, here
        // a1b2c3.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        start();
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        JSONObject version = new JSONObject(bridge.getAppVersionInfo());
        assertEquals("Carbona", version.getString("name"));
        assertEquals("1.0.0", version.getString("version"));
        assertEquals("android", version.getString("platform"));
        assertEquals("com.tanshengyic.carbona", version.getString("app_id"));
        assertEquals("a1b2c3", new JSONObject(bridge.getDeviceInfo()).getString("imei"));

        // Once the permission is granted and an IMEI is set, a fresh screen reports the IMEI
        // instead, and "oaid" comes back empty.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        start();
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        JSONObject device = new JSONObject(bridge.getDeviceInfo());
        assertEquals("860000000000001", device.getString("imei"));
        assertEquals(android.os.Build.MODEL, device.getString("equipment_model"));
        assertEquals("", device.getString("oaid"));
        bridge.setStatusBarColor("#336699");
        // "#336699" is parsed with full alpha, giving 0xff336699 as the window stores it.
        assertEquals(0xff336699, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void firstPageFinishedTellsThePageItIsReady() {
        start();
        // Only the first finished page triggers JsBridge_ready(); the second leaves the page's own
        // URL as the last load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8000/");
        assertEquals("javascript:JsBridge_ready()", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("http://localhost:8000/next");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8000/next");
        assertEquals("http://localhost:8000/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void stepCounterReadingGoesToThePage() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        ActivityController<asd2WebViewActivity> screen = start();
        // The step counter's value reaches the page as an integer: 1234f becomes
        // jSbridge_walk(1234).
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{1234f}).build());
        assertEquals("javascript:jSbridge_walk(1234)", shadowOf(webView).getLastLoadedUrl());
        // Destroying the screen must unregister its sensor listener.
        screen.destroy();
        assertFalse(shadowOf(sensors).hasListener(activity, counter));
    }

    @Test
    public void otherSchemesGoToAnOutsideApp() {
        start();
        String page = shadowOf(webView).getLastLoadedUrl();
        // A non-web scheme is handed to an outside app: true is returned, a browsable ACTION_VIEW
        // intent starts, and the web view loads nothing new.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://dl/scan"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("weixin://dl/scan"), outside.getData());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // An https link returns false so the web view loads it itself, and no intent starts.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sslErrorCancelsTheRequest() {
        start();
        boolean[] cancelled = {false};
        // The SslError passed is null, so the client cancels without reading it.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileChooserGivesThePickedFileOrNull() {
        start();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // Returning true means the activity keeps the callback; it starts a chooser wrapping an
        // ACTION_GET_CONTENT intent under EXTRA_INTENT.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // RESULT_OK with data gives the callback an array whose first entry is that Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled pick delivers null, so the page's file input is released with no file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test
    public void backGoesBackThenAsksThenCloses() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // With history, back calls goBack and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Without history the first back only shows a toast; the next one finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageTitleBecomesTheScreenTitle() {
        start();
        // The page's title becomes the activity's title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "碳积分");
        assertEquals("碳积分", activity.getTitle().toString());
    }
}
