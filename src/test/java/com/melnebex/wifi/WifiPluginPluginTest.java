package com.melnebex.wifi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.melnebex.WinTouch2.Page.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.melnebex.WinTouch2.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiPluginPluginTest {
    /**
     * Captured when the class loads, before any test lowers it.
     */
    private static final int SDK_INT = Build.VERSION.SDK_INT;
    private Page page;
    private ConnectivityManager connectivity;

    @Before
    public void start() throws Exception {
        page = new Page("Home", "10.0.0.138");
        connectivity = page.app.getSystemService(ConnectivityManager.class);
    }

    @After
    public void restoreSdkInt() {
        // belowQ writes a static field, so without this step the lowered level could reach the
        // next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK_INT);
    }

    /**
     * SDK_INT is final, so ReflectionHelpers writes it; plugin calls made after this see P.
     */
    private static void belowQ() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("WifiPlugin", method, options);
    }

    /** The phone reports a change of its Wi-Fi connection. */
    private void networkStateChanged(boolean connected) {
        // The broadcasts for connected and disconnected differ only in their state; the other
        // arguments are a null extra, subtype 0 and available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        page.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void toggleWiFiOnOffSwitchesTheAdapterBelowQOnly() throws Exception {
        // At the runner's SDK level the switch is refused with the error "3179"; after belowQ the
        // same call succeeds and the adapter reports Wi-Fi off.
        assertError("3179", call("toggleWiFiOnOff", "{\"shouldTurnOn\":false}"));
        belowQ();
        assertTrue(call("toggleWiFiOnOff", "{\"shouldTurnOn\":false}").getBoolean("success"));
        assertFalse(page.wifi.isWifiEnabled());
        // A missing shouldTurnOn is refused even below Q.
        assertError("make sure you pass a boolean value for key \"shouldTurnOn\"", call("toggleWiFiOnOff", "{}"));
    }

    @Test
    public void isWifiOnAnswersBelowQOnly() throws Exception {
        assertError("3179", call("isWifiOn", "{}"));
        belowQ();
        // Nothing has turned the adapter off, so isOn is true.
        assertTrue(call("isWifiOn", "{}").getJSONObject("data").getBoolean("isOn"));
    }

    @Test
    public void scanWifiNetworksRepliesEachResultOnTheBroadcast() throws Exception {
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.BSSID = "02:00:00:00:00:01";
        cafe.capabilities = "[WPA2-PSK-CCMP]";
        cafe.frequency = 2412;
        cafe.level = -48;
        // the phone sends the scan-results broadcast once the scan is done
        shadowOf(page.wifi).setScanResults(List.of(cafe));
        // Each ScanResult field comes back under a lower-case key in the first element of
        // wifi_networks.
        JSONObject network = call("scanWifiNetworks", "{}").getJSONObject("data").getJSONArray("wifi_networks").getJSONObject(0);
        assertEquals("Cafe", network.getString("ssid"));
        assertEquals("02:00:00:00:00:01", network.getString("bssid"));
        assertEquals("[WPA2-PSK-CCMP]", network.getString("capabilities"));
        assertEquals(2412, network.getInt("frequency"));
        assertEquals(-48, network.getInt("level"));

        // Fine location stays denied for the rest of the test, so the two later errors take
        // precedence over the permission error, each setting adding to the one before.
        shadowOf(page.app).denyPermissions(ACCESS_FINE_LOCATION);
        assertError("make sure ACCESS_FINE_LOCATION permission is granted", call("scanWifiNetworks", "{}"));
        shadowOf(page.wifi).setStartScanSucceeds(false);
        assertError("cannot recover wifi info", call("scanWifiNetworks", "{}"));
        shadowOf(page.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertError("location services are required inorder to retrieve scan results in android versions greater than 8.0",
                call("scanWifiNetworks", "{}"));
    }

    @Test
    public void getSSIDRepliesTheCurrentSsidWithLocationGranted() throws Exception {
        // The SSID comes back with the quotes the adapter reports it with.
        assertEquals("\"Home\"", call("getSSID", "{}").getJSONObject("data").getString("ssid"));
        // With both location permissions denied, the error speaks of location services rather than
        // ACCESS_FINE_LOCATION.
        shadowOf(page.app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertError("location services are required inorder to retrieve ssid in android versions greater than 8.0",
                call("getSSID", "{}"));
    }

    @Test
    public void getDefaultGatewayRepliesTheDhcpGateway() throws Exception {
        assertEquals("10.0.0.138", call("getDefaultGateway", "{}").getJSONObject("data").getString("default_gateway"));
    }

    @Test
    public void connectToWifiAnswersAtOnceWhenAlreadyOnTheSsid() throws Exception {
        // Page already connected the phone to Home, so the call replies at once with the quoted
        // SSID.
        assertEquals("\"Home\"", call("connectToWifi", "{\"ssid\":\"Home\",\"password\":\"secret12\"}").getJSONObject("data").getString("ssid"));
        // No network callback was registered, so no connection request was made.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // The password key is required even when ssid is given.
        assertError("make sure you pass a string value for key \"password\"", call("connectToWifi", "{\"ssid\":\"Cafe\"}"));
    }

    @Test
    public void connectToWifiFromQBindsTheAvailableNetworkAfterTheTimeout() throws Exception {
        // Posted rather than called, because the reply needs onAvailable, which the test can give
        // only after the plugin has registered its callback.
        String callbackId = page.post("WifiPlugin", "connectToWifi", "{\"ssid\":\"Cafe\",\"password\":\"secret12\",\"timeout\":300}");
        page.await(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Network network = ShadowNetwork.newInstance(7);
        // The phone joins Cafe before onAvailable, so the SSID in the reply reads Cafe rather than
        // Home.
        page.connectTo("Cafe");
        long available = System.currentTimeMillis();
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(network);
        JSONObject data = page.reply(callbackId).getJSONObject("data");
        // Measured from onAvailable, the reply takes at least the 300 ms given as timeout.
        assertTrue(System.currentTimeMillis() - available >= 300);
        assertTrue(data.getBoolean("success"));
        assertEquals("\"Cafe\"", data.getString("ssid"));
        // The plugin bound the whole process to the network passed to onAvailable.
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectToWifiFromQRejectsAnUnavailableNetwork() throws Exception {
        String callbackId = page.post("WifiPlugin", "connectToWifi", "{\"ssid\":\"Cafe\",\"password\":\"secret12\"}");
        page.await(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // No timeout is given; onUnavailable alone yields the error reply.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();
        assertError("could not connect to network", page.reply(callbackId));
    }

    @Test
    public void connectToWifiBelowQEnablesTheSavedNetworkAndAnswersOnceConnected() throws Exception {
        belowQ();
        String callbackId = page.post("WifiPlugin", "connectToWifi", "{\"ssid\":\"Cafe\",\"password\":\"secret12\",\"timeout\":60000}");
        // Robolectric's adapter joins the enabled network on reconnect
        page.await(() -> "\"Cafe\"".equals(page.wifi.getConnectionInfo().getSSID()));
        // getLastEnabledNetwork holds the id of the last enabled network; its saved configuration
        // keeps SSID and password in quotes, e.g. Cafe becomes "Cafe".
        WifiConfiguration saved = shadowOf(page.wifi).getWifiConfiguration(shadowOf(page.wifi).getLastEnabledNetwork().first);
        assertEquals("\"Cafe\"", saved.SSID);
        assertEquals("\"secret12\"", saved.preSharedKey);
        // second is the boolean passed along with that enable, here true.
        assertTrue(shadowOf(page.wifi).getLastEnabledNetwork().second);
        // The connected-state broadcast is what the pending call answers on.
        networkStateChanged(true);
        JSONObject data = page.reply(callbackId).getJSONObject("data");
        assertTrue(data.getBoolean("success"));
        assertEquals("\"Cafe\"", data.getString("ssid"));
    }

    @Test
    public void connectToWifiBelowQRejectsAfterTheTimeoutOrWithoutFineLocation() throws Exception {
        belowQ();
        // Nothing sends the connected broadcast, so after 100 ms the call fails with an error that
        // names the SSID.
        assertError("Could not connect to this SSID: Cafe", call("connectToWifi", "{\"ssid\":\"Cafe\",\"password\":\"secret12\",\"timeout\":100}"));
        shadowOf(page.app).denyPermissions(ACCESS_FINE_LOCATION);
        assertError("make sure ACCESS_FINE_LOCATION permission is granted",
                call("connectToWifi", "{\"ssid\":\"Lab\",\"password\":\"secret12\",\"timeout\":100}"));
    }

    @Test
    public void addWifiToNetworkSuggestionsAnswersAfterThePostConnectionBroadcast() throws Exception {
        // Built before the call so the test can both check for a receiver and later send the same
        // action.
        Intent postConnection = new Intent(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        String callbackId = page.post("WifiPlugin", "addWifiToNetworkSuggestions", "{\"ssid\":\"Cafe\",\"password\":\"secret12\"}");
        // Waits until the plugin has registered a receiver for the post-connection action; by then
        // the suggestion has been added.
        page.await(() -> shadowOf(page.app).hasReceiverForIntent(postConnection));
        assertEquals("\"Cafe\"", page.wifi.getNetworkSuggestions().get(0).getWifiConfiguration().SSID);
        // replied runs the main looper once, so a reply sent before the broadcast would show up
        // here.
        assertFalse(page.replied(callbackId));
        page.app.sendBroadcast(postConnection);
        assertTrue(page.reply(callbackId).getBoolean("success"));

        // The adapter now answers with the duplicate status, which the plugin turns into this
        // message.
        shadowOf(page.wifi).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE);
        assertError("Wifi network was already added to suggestion list",
                call("addWifiToNetworkSuggestions", "{\"ssid\":\"Cafe\",\"password\":\"secret12\"}"));
        // Reset to success so that the next refusal comes from the SDK level alone.
        shadowOf(page.wifi).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS);
        belowQ();
        assertError("3179", call("addWifiToNetworkSuggestions", "{\"ssid\":\"Lab\",\"password\":\"secret12\"}"));
        call("getDefaultGateway", "{}"); // runs once the plugin thread has finished the call above
        // Cafe is still first in the list, so the refused call for Lab did not take its place.
        assertEquals("\"Cafe\"", page.wifi.getNetworkSuggestions().get(0).getWifiConfiguration().SSID);
    }

    @Test
    public void disconnectFromWifiFromQReleasesTheProcessBinding() throws Exception {
        // Binds the process first so that the test can see the call release the binding.
        connectivity.bindProcessToNetwork(ShadowNetwork.newInstance(7));
        // At the runner's SDK level the call replies with the error "3179", yet afterwards the
        // binding is gone.
        assertError("3179", call("disconnectFromWifi", "{\"ssid\":\"Home\"}"));
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    /** Robolectric's adapter fails every disconnect; a phone's disconnects. */
    @Implements(WifiManager.class)
    public static class PhoneWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            return true;
        }
    }

    @Test
    @Config(shadows = PhoneWifiManager.class)
    public void disconnectFromWifiBelowQForgetsTheNetworkAndAnswersOnceDisconnected() throws Exception {
        // Saves Home on the adapter so the plugin has a network to forget; homeId is the id that
        // must disappear.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int homeId = page.wifi.addNetwork(home);
        belowQ();
        String callbackId = page.post("WifiPlugin", "disconnectFromWifi", "{\"ssid\":\"Home\"}");
        // Waits for the plugin to save the adapter's configuration; by then Home must be gone.
        page.await(() -> shadowOf(page.wifi).wasConfigurationSaved());
        assertNull(shadowOf(page.wifi).getWifiConfiguration(homeId));
        // The phone then reads as on no network, and the disconnected broadcast lets the pending
        // call answer.
        page.connectTo("<unknown ssid>");
        networkStateChanged(false);
        assertTrue(page.reply(callbackId).getBoolean("success"));
        assertError("make sure you pass a string value for key \"ssid\"", call("disconnectFromWifi", "{}"));
        // The first call forgot Home, so asking again finds no saved network.
        assertError("no saved network with this SSID", call("disconnectFromWifi", "{\"ssid\":\"Home\"}"));
        shadowOf(page.app).denyPermissions(ACCESS_FINE_LOCATION);
        // With fine location denied, the permission error comes instead of the missing-network
        // one.
        assertError("make sure ACCESS_FINE_LOCATION permission is granted", call("disconnectFromWifi", "{\"ssid\":\"Home\"}"));
    }

    @Test
    public void openWifiSettingsScreenStartsTheWifiPanelForResult() throws Exception {
        // No reply is awaited; the call is checked through the activity it starts for a result.
        page.post("WifiPlugin", "openWifiSettingsScreen", "{}");
        page.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Settings.Panel.ACTION_WIFI, started.intent.getAction());
        assertEquals(WifiPluginPlugin.SETTINGS_ACTIVITY_RESULT_CODE, started.requestCode);
    }
}
