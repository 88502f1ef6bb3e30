/*
 * Checks that MainActivity loads the bundled page with the bridge registered under Android, and
 * that a permission answer and a reminder intent reach the page as scripts.
 */
package com.norvabex.wuribushangxiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageWithBridge() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebView wv = TestApp.webView(a);
        assertEquals("file:///android_asset/index.html", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shadowOf(wv).getJavascriptInterface("Android") instanceof JsBridge);
    }

    @Test
    public void permissionAnswerAndReminderExtrasReachPage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView wv = TestApp.loadPage(c.get());
        // Request code 1001 with a granted result is expected to yield true in the script.
        c.get().onRequestPermissionsResult(1001, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.__wuriPermResult&&window.__wuriPermResult(true)",
                shadowOf(wv).getLastEvaluatedJavascript());
        // newIntent goes through onNewIntent; the sid arrives quoted and jingSec as the bare
        // number 3.
        c.newIntent(new Intent(c.get(), MainActivity.class).putExtra("jingSid", "sid7").putExtra("jingSec", 3));
        assertEquals("window.__wuriOpenJing&&window.__wuriOpenJing(\"sid7\",3)",
                shadowOf(wv).getLastEvaluatedJavascript());
    }
}
