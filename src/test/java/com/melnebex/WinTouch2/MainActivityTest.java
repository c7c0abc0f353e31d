/*
 * Starts MainActivity through Page on a phone on Wi-Fi and checks two things: that the bridge has
 * registered three plugins and shows its WebView, and that NativeMarket's openStoreListing opens a
 * market link or refuses a call without appId.
 */
package com.melnebex.WinTouch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithItsPluginsAndShowsTheWebView() throws Exception {
        Page page = new Page("Home", "192.168.1.1");
        // getPlugin gives null for a name the bridge has not registered, and the plugin name
        // doubles as the failure message.
        for (String plugin : new String[] {"WifiPlugin", "ZipPlugin", "NativeMarket"}) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertSame(page.webView, page.activity.findViewById(com.getcapacitor.android.R.id.webview));
        assertTrue(page.webView.isShown());
    }

    @Test
    public void openStoreListingStartsTheStorePageOrAsksForAppId() throws Exception {
        Page page = new Page("Home", "192.168.1.1");
        assertTrue(page.call("NativeMarket", "openStoreListing", "{\"appId\":\"com.example.app\"}").getBoolean("success"));
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        Intent intent = shadowOf(page.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.app", intent.getDataString());

        Page.assertError("appId is missing", page.call("NativeMarket", "openStoreListing", "{}"));
    }
}
