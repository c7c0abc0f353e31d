package com.melnebex.WinTouch2;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part and the web page's: starts MainActivity as Android does on a phone on
 * Wi-Fi (location on and granted, connected to an SSID with a DHCP gateway), posts plugin calls to
 * the bridge's androidBridge interface as Capacitor's JavaScript does, and keeps the first reply
 * that the bridge sends back to the page for each call.
 */
public class Page {
    public final Application app = RuntimeEnvironment.getApplication();
    public final WifiManager wifi = app.getSystemService(WifiManager.class);
    public final MainActivity activity;
    public final WebView webView;
    private final Map<String, JSONObject> replies = new HashMap<>();
    private int lastCallbackId;

    public Page(String ssid, String gateway) throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        connectTo(ssid);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the first octet in the lowest byte
        dhcp.gateway = ByteBuffer.wrap(InetAddress.getByName(gateway).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wifi).setDhcpInfo(dhcp);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** The phone joins the network; Android reports its SSID quoted. */
    public void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Posts a call as Capacitor's JavaScript does and returns its callbackId. */
    public String post(String plugin, String method, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The first reply to the call, e.g. {"success":true,"data":{...}}. */
    public JSONObject reply(String callbackId) throws Exception {
        await(() -> replies.containsKey(callbackId));
        return replies.get(callbackId);
    }

    public JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** The reply is the error that the page shows. */
    public static void assertError(String message, JSONObject reply) throws Exception {
        Assert.assertFalse(reply.getBoolean("success"));
        Assert.assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    public boolean replied(String callbackId) throws Exception {
        await(() -> true);
        return replies.containsKey(callbackId);
    }

    /**
     * Runs the main looper, where replies reach the page, until the condition holds; the plugin
     * thread and timers run meanwhile. Fails after 5 s.
     */
    public void await(BooleanSupplier condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        do {
            while (!main.isIdle()) {
                main.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                    JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
                    replies.putIfAbsent(reply.getString("callbackId"), reply);
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the page waited 5 s in vain");
    }
}
