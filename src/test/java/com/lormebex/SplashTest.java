/*
 * Tests the splash's permission requests through a PermissionCompatDelegate that records each
 * request code and declines to handle it, so the tests answer by calling
 * onRequestPermissionsResult themselves. Setup waits until codes 1 and 2 have both been asked.
 * Each test then answers one code and checks whether the splash asks for the other again, opens
 * the web view screen, or stays put.
 */
package com.lormebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.lormebex.sdoifusjsfdjoi2398WebView.asd2WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The splash's permission flow, with nothing granted beforehand. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Request codes in the order asked; the answers below pair code 1 with READ_PHONE_STATE and
     * code 2 with ACTIVITY_RECOGNITION.
     */
    private final List<Integer> requested = new CopyOnWriteArrayList<>();
    private dso30425SplashActivity splash;

    @Before
    public void askedForBoth() throws Exception {
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                requested.add(requestCode);
                // Returning false tells ActivityCompat the delegate did not handle the request, so
                // it goes on down its normal request path.
                return false;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        splash = (dso30425SplashActivity) Launch.launcher();
        // Fails if both requests are not seen within 20 seconds of idling; the list check then
        // pins their order.
        assertTrue(Launch.idleUntil(() -> requested.size() == 2));
        assertEquals(List.of(1, 2), requested);
    }

    private void answer(int requestCode, String permission, int result) {
        // Delivers a single-permission answer straight to the activity, as the system does after
        // its dialog.
        splash.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    private void assertOpened() {
        assertTrue(splash.isFinishing());
        // getNextStartedActivity pops the recorded intent; if nothing was started it is null and
        // the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(asd2WebViewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void walkAnsweredFirstAsksForPhoneStateAgainThenOpens() {
        // A denial of code 2 still moves the flow on: the splash asks for code 1 again and opens
        // only after that answer.
        answer(2, Manifest.permission.ACTIVITY_RECOGNITION, PackageManager.PERMISSION_DENIED);
        assertFalse(splash.isFinishing());
        assertEquals(List.of(1, 2, 1), requested);
        answer(1, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        assertOpened();
    }

    @Test
    public void phoneStateAnsweredAsksForWalkAgainThenOpens() {
        answer(1, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        assertFalse(splash.isFinishing());
        assertEquals(List.of(1, 2, 2), requested);
        answer(2, Manifest.permission.ACTIVITY_RECOGNITION, PackageManager.PERMISSION_GRANTED);
        assertOpened();
    }

    @Test
    public void cancelledRequestLeavesTheSplash() {
        // Empty arrays are what a cancelled request delivers; the splash neither finishes nor asks
        // again, and request_num stays 0.
        splash.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(splash.isFinishing());
        assertEquals(0, splash.request_num);
        assertEquals(List.of(1, 2), requested);
    }
}
