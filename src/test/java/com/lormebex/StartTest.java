/*
 * Grants both runtime permissions up front so the splash has nothing to ask, starts the launcher
 * activity, waits for it to finish and checks it hands off to the web view screen. The first test
 * builds that screen from the captured intent to check its first URL and its JavaScript bridge.
 * The second makes every image download throw, to show the splash finishes anyway.
 */
package com.lormebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.lormebex.sdoifusjsfdjoi2398WebView.JsBridge;
import com.lormebex.sdoifusjsfdjoi2398WebView.asd2WebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** Starts the app as a person would: the manifest's launcher activity, followed to the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheWebViewScreenWithTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACTIVITY_RECOGNITION);
        Activity splash = Launch.launcher();
        assertTrue(Launch.idleUntil(splash::isFinishing));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(asd2WebViewActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent so the screen gets whatever the splash put in it.
        Activity screen = Robolectric.buildActivity(asd2WebViewActivity.class, next).setup().get();
        WebView webView = screen.findViewById(R.id.WV_Id);
        // With no URL saved in this fresh environment, the first load is the app_url string
        // resource.
        assertEquals(app.getString(R.string.app_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("JsBridge") instanceof JsBridge);
    }

    @Test
    public void splashGoesOnWhenItsImageFailsToLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACTIVITY_RECOGNITION);
        // ImageLoader is a process-wide singleton, so it is destroyed before being re-initialised
        // with a downloader that always throws, and destroyed again in finally so no later test
        // inherits it.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).imageDownloader((uri, extra) -> {
            throw new IOException("no image at " + uri);
        }).build());
        try {
            assertTrue(Launch.idleUntil(Launch.launcher()::isFinishing));
        } finally {
            ImageLoader.getInstance().destroy();
        }
    }
}
