/*
 * Exposes Android Wi-Fi operations to a Capacitor JavaScript layer: each plugin method reads
 * options from a PluginCall and, in most cases, settles it with resolve or reject. Results that
 * arrive later, such as scan results, connection state changes and the suggestion post-connection
 * broadcast, come through BroadcastReceivers. Each is registered before the WifiManager call that
 * triggers it and unregistered from its own onReceive. Connection attempts also use a Timer or a
 * ConnectivityManager.NetworkCallback. Shared helpers fetch system services from the application
 * context, read the current SSID and check location state and permissions, which gate scanning,
 * SSID reads and connecting from API 26 upward. Many branches split at API 29 (Q), where adapter
 * control is refused and connections go through a network request.
 */
package com.melnebex.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The name given here is the plugin name the JavaScript side uses to reach these methods.
 */
@CapacitorPlugin(name = "WifiPlugin")
public class WifiPluginPlugin extends Plugin {

    /**
     * Request code passed to startActivityForResult when the Wi-Fi settings screen is opened.
     */
    public static final int SETTINGS_ACTIVITY_RESULT_CODE = 4123;

    /**
     * Reject message used where an operation is unavailable on the running API level.
     */
    public static final String ANDROID_Q_ERROR_MESSAGE = "3179";

    /**
     * Reject message where a step needs ACCESS_FINE_LOCATION and only coarse location is granted.
     */
    public static final String FINE_LOCATION_ERROR_MESSAGE = "make sure ACCESS_FINE_LOCATION permission is granted";


    /**
     * Changes the state of the wifi adapter.
     * In Android Q and above, applications are no longer able to enable or disable Wi-Fi.
     *
     * @param call
     */
    @PluginMethod
    public void toggleWiFiOnOff(PluginCall call) {
        // The API level is checked before any option is read, so on Q and above the call is
        // rejected even when "shouldTurnOn" is valid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            call.reject(ANDROID_Q_ERROR_MESSAGE);
            return;
        }

        // hasOption only proves the key is present, so getBoolean below can still yield null for a
        // non-boolean value.
        if (!call.hasOption("shouldTurnOn")) {
            call.reject("make sure you pass a boolean value for key \"shouldTurnOn\"");
            return;
        }

        Boolean shouldTurnOn = call.getBoolean("shouldTurnOn");
        WifiManager wifiManager = getWifiManager();
        // Boolean.TRUE.equals turns a null option into false, so a malformed value asks to turn
        // the adapter off rather than throwing.
        boolean couldChangeState = wifiManager.setWifiEnabled(Boolean.TRUE.equals(shouldTurnOn));
        if (couldChangeState) {
            call.resolve();
        } else {
            call.reject("cannot change wifi status, make sure you have the required permissions. \n also make sure you are not targeting android Q (api 29) as app no longer allowed to change the Wifi state");
        }
    }

    /**
     * Returns the wifi networks nearby.
     * starting android version 8.0 location services need to be on otherwise no result returned
     *
     * @param call call that holds the information sent from the JS side
     */
    @PluginMethod
    public void scanWifiNetworks(PluginCall call) {
        // From API 26 the location service must be on, and either fine or coarse location must be
        // granted. A coarse-only grant passes here but is rejected later inside the receiver,
        // which needs fine location to read results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (!isLocationEnabled() || !isLocationPermissionsGranted())) {
            call.reject("location services are required inorder to retrieve scan results in android versions greater than 8.0");
            return;
        }

        // The receiver is registered and, on failure, unregistered through this same application
        // context.
        Context appContext = getContext().getApplicationContext();
        WifiManager wifiManager = getWifiManager();

        // creating the broadcast receiver that will be notified when scan results are ready
        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Permission is checked again when the broadcast arrives, because reading scan
                // results needs ACCESS_FINE_LOCATION. The receiver removes itself before returning
                // so it does not fire on later scans.
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.reject(FINE_LOCATION_ERROR_MESSAGE);
                    c.unregisterReceiver(this);
                    return;
                }
                // Returns the results of the most recent scan, which are then flattened one
                // JSObject per access point.
                List<ScanResult> results = wifiManager.getScanResults();
                if (results != null) {
                    JSArray resultsList = new JSArray();
                    for (int i = 0; i < results.size(); i++) {
                        JSObject scanDetails = new JSObject();
                        ScanResult result = results.get(i);
                        scanDetails.put("ssid", result.SSID);
                        scanDetails.put("bssid", result.BSSID);
                        scanDetails.put("capabilities", result.capabilities);
                        scanDetails.put("centerFreq0", result.centerFreq0);
                        scanDetails.put("centerFreq1", result.centerFreq1);
                        scanDetails.put("channelWidth", result.channelWidth);
                        scanDetails.put("frequency", result.frequency);
                        scanDetails.put("level", result.level);
                        scanDetails.put("timestamp", result.timestamp);
                        scanDetails.put("operatorFriendlyName", result.operatorFriendlyName);
                        scanDetails.put("venueName", result.venueName);
                        scanDetails.put("isPasspointNetwork", result.isPasspointNetwork());
                        // describeContents returns the Parcelable contents flags of the
                        // ScanResult, not text about the network.
                        scanDetails.put("contentsDescription", result.describeContents());
                        scanDetails.put("is80211mcResponder", result.is80211mcResponder());
                        resultsList.put(scanDetails);
                    }

                    // The array is wrapped under "wifi_networks" so the JavaScript side receives
                    // an object rather than a bare list.
                    JSObject res = new JSObject();
                    res.put("wifi_networks", resultsList);
                    call.resolve(res);
                } else {
                    call.reject("cannot recover wifi info");
                }

                //unregister receiver
                c.unregisterReceiver(this);
            }
        };

        // The receiver is registered before startScan so that the results broadcast cannot arrive
        // before anything is listening.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        appContext.registerReceiver(wifiScanReceiver, intentFilter);

        // startScan returns false when the system refuses or throttles the scan. The receiver is
        // already registered at that point, so it is unregistered again.
        boolean scanningStarted = wifiManager != null && wifiManager.startScan();
        if (!scanningStarted) {
            appContext.unregisterReceiver(wifiScanReceiver);
            call.reject("cannot recover wifi info");
        }
    }


    /**
     * Returns the SSID of our currently connected Wi-Fi access point.
     * Starting android version 8.0 location services need to be on, and app require location permissions
     * for this method to work correctly.
     *
     * @param call
     */
    @PluginMethod
    public void getSSID(PluginCall call) {
        // Same location gate as scanning: from API 26 the connected SSID is only readable with
        // location on and a location permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (!isLocationEnabled() || !isLocationPermissionsGranted())) {
            call.reject("location services are required inorder to retrieve ssid in android versions greater than 8.0");
            return;
        }

        // The SSID is returned exactly as WifiInfo reports it; the connect code compares it in the
        // double-quoted form.
        String ssid = getCurrentSSID();
        if (ssid != null) {
            JSObject res = new JSObject();
            res.put("ssid", ssid);
            call.resolve(res);
        } else {
            call.reject("cannot recover wifi info");
        }
    }

    @PluginMethod
    public void getDefaultGateway(PluginCall call) {
        // getGateway yields null only when the DHCP gateway integer cannot be turned into an
        // address.
        String gateway = getGateway();
        if (gateway != null) {
            JSObject res = new JSObject();
            res.put("default_gateway", gateway);
            call.resolve(res);
        } else {
            call.reject("cannot recover default gateway");
        }
    }

    /**
     * get the status of the wifi adapter
     *
     * @param call
     */
    @PluginMethod
    public void isWifiOn(PluginCall call) {
        // Reports the adapter state only below Q; on Q and above the call is rejected like the
        // toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            call.reject(ANDROID_Q_ERROR_MESSAGE);
            return;
        }

        JSObject res = new JSObject();
        res.put("isOn", isWifiAdapterOn());
        call.resolve(res);
    }


    /**
     * this connects to an SSID
     *
     * @param call
     * @see #disconnectFromWifi(PluginCall)
     */
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void connectToWifi(PluginCall call) {
        // Location is checked up front because the method reads the current SSID to decide whether
        // the device is already on the requested network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (!isLocationEnabled() || !isLocationPermissionsGranted())) {
            call.reject("Location services are required inorder to retrieve ssid in android versions greater than 8.0." +
                    " \n Although it is not necessary to connect to the wifi network, we need this to determine we are connected to the right network");
            return;
        }
        // Below Q a switched-off adapter is turned on first. On Q and above this step is skipped,
        // and the connection request proceeds with the adapter as it is.
        if (!isWifiAdapterOn() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean couldChangeState = getWifiManager().setWifiEnabled(true);
            if (!couldChangeState) {
                call.reject("could not turn WiFi on");
                return;
            }
        }
        // Both "ssid" and "password" must be present before any connection work starts.
        if (!call.hasOption("ssid")) {
            call.reject("make sure you pass a string value for key \"ssid\"");
            return;
        }

        if (!call.hasOption("password")) {
            call.reject("make sure you pass a string value for key \"password\"");
            return;
        }
        String ssid = call.getString("ssid");
        String password = call.getString("password");

        // Short-circuit when already connected: the requested name is wrapped in quotes to match
        // WifiInfo's format and compared ignoring case. For example, ssid "Home" matches a current
        // SSID of "\"home\"", and the call resolves with the current value.
        final String currentSSID = getCurrentSSID();
        if (currentSSID != null && currentSSID.equalsIgnoreCase("\"" + ssid + "\"")) {
            JSObject res = new JSObject();
            res.put("ssid", currentSSID);
            call.resolve(res);
            return;
        }

        // The timeout is in milliseconds and defaults to 10000. Below Q it is how long to wait
        // before giving up; on Q and above it is the delay between the network becoming available
        // and the process binding to it.
        int timeout = 10000;
        if (call.hasOption("timeout")) {
            timeout = call.getInt("timeout");
        }

        // Q and above uses a WifiNetworkSpecifier request, while older versions add and enable a
        // WifiConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToWifiNetworkForAndroidVersionsGreaterThanQ(ssid, password, timeout, call);
        } else {
            connectToWifiNetworkForAndroidVersionsLowerThanQ(ssid, password, timeout, call);
        }
    }

    /**
     * Add suggestions to the device for android versions 10 and above
     *
     * @param call the call, with the "ssid" to add to suggestions and its "password"
     */
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void addWifiToNetworkSuggestions(PluginCall call) {
        // Options are read before the API check; neither is checked for presence here.
        String ssid = call.getString("ssid");
        String password = call.getString("password");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject(ANDROID_Q_ERROR_MESSAGE);
            return;
        }

        // The suggestion is a WPA2 network given the highest possible priority value.
        WifiNetworkSuggestion networkSuggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .setPriority(Integer.MAX_VALUE)
                .build();

        List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
        suggestionsList.add(networkSuggestion);

        // Any status other than success rejects with the same message.
        int status = getWifiManager().addNetworkSuggestions(suggestionsList);
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            call.reject("Wifi network was already added to suggestion list");
            return;
        }

        // The promise stays pending until the system broadcasts that the device connected to a
        // suggested network.
        IntentFilter intentFilter =
                new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

        // Registered on the plugin context and unregistered through the context handed to
        // onReceive after the first matching broadcast.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the post-connection action settles the call; any other intent is ignored.
                if (intent.getAction() == null || !intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                    return;
                }
                call.resolve();
                context.unregisterReceiver(this);
            }
        };

        getContext().registerReceiver(broadcastReceiver, intentFilter);
    }

    @PluginMethod
    public void disconnectFromWifi(PluginCall call) {
        ConnectivityManager connectivityManager = getConnectivityManager();

        // on Android Q and above only the process binding to the network is released
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The process binding is cleared before the call is rejected, so on Q and above this
            // releases a network bound by connectToWifi but forgets nothing.
            connectivityManager.bindProcessToNetwork(null);
            call.reject(ANDROID_Q_ERROR_MESSAGE);
            return;
        }

        if (!call.hasOption("ssid")) {
            call.reject("make sure you pass a string value for key \"ssid\"");
            return;
        }

        String ssid = call.getString("ssid");
        // Saved configurations and the connected SSID use the double-quoted form, so the name is
        // quoted once here for all comparisons below.
        final String ssidToRemove = "\"" + ssid + "\"";
        Context appContext = getContext().getApplicationContext();
        // Success is reported only from this receiver, after a network state change shows Wi-Fi is
        // neither connected nor connecting and the current SSID is no longer the removed one.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NETWORK_STATE_CHANGED_ACTION carries the NetworkInfo extra; an intent without it
                // is ignored.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    return;
                }

                // there is state change check if it is disconnected
                if (networkInfo.isConnectedOrConnecting()) {
                    return;
                }

                String connectedSSID = getCurrentSSID();
                // still connected to the SSID being removed
                if (ssidToRemove.equals(connectedSSID)) {
                    return;
                }
                call.resolve();
                context.unregisterReceiver(this);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered before removing and disconnecting so that the resulting state change is
        // observed.
        appContext.registerReceiver(broadcastReceiver, intentFilter);

        // forget network by ID
        String error = null;
        WifiManager wifiManager = getWifiManager();

        boolean result;
        // Clears any process-wide network binding from API 23 so traffic is not pinned to the
        // network being dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        }
        // Listing saved networks needs ACCESS_FINE_LOCATION. The receiver is unregistered before
        // rejecting so it cannot resolve the already-rejected call later.
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            appContext.unregisterReceiver(broadcastReceiver);
            call.reject(FINE_LOCATION_ERROR_MESSAGE);
            return;
        }
        // Only the first saved network whose quoted SSID matches is handled; the method returns
        // inside the loop.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration network : networks) {
            if (ssidToRemove.equals(network.SSID)) {
                // A failed removal records an error but still goes on to disconnect.
                result = wifiManager.removeNetwork(network.networkId);
                error = result ? null : "failed to forget network";

                // If disconnect fails, no state change is expected, so the receiver is
                // unregistered. A failure of both steps yields a combined message.
                result = wifiManager.disconnect();
                if (!result) {
                    error = error == null ? "failed to disconnect from wifi" : error + "and failed to disconnect from wifi";
                    appContext.unregisterReceiver(broadcastReceiver);
                }

                // With no error the call is left pending for the receiver to resolve.
                if (error != null) {
                    call.reject(error);
                }
                wifiManager.saveConfiguration();
                return;
            }
        }
        // Reached only when no saved network matched, so the receiver is dropped and the call
        // rejected.
        appContext.unregisterReceiver(broadcastReceiver);
        call.reject("no saved network with this SSID");
    }


    /**
     * intent to open wifi settings activity, this is supported for all versions due to android Q limitation
     *
     * @param call the call
     */
    @PluginMethod
    public void openWifiSettingsScreen(PluginCall call) {
        Intent intent;
        // Q and above opens the Wi-Fi settings panel; older versions open the full Wi-Fi settings
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = new Intent(Settings.Panel.ACTION_WIFI);
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }
        // Capacitor ties the call to the launched activity through this request code.
        startActivityForResult(call, intent, SETTINGS_ACTIVITY_RESULT_CODE);
    }

    /**
     * Connects below Q by adding a WifiConfiguration and enabling it. The outcome comes from a
     * NETWORK_STATE_CHANGED_ACTION receiver, and a Timer rejects if no matching state arrives
     * within the timeout.
     */
    private void connectToWifiNetworkForAndroidVersionsLowerThanQ(String ssid, String password, int timeout, PluginCall call) {
        Timer timer = new Timer();
        Context appContext = getContext().getApplicationContext();
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are skipped until one reports a connected or connecting state.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    return;
                }
                if (!networkInfo.isConnectedOrConnecting()) {
                    return;
                }

                // is the status connected to desired network
                if (!getCurrentSSID().equals("\"" + ssid + "\"")) {
                    return;
                }

                // After resolving, the receiver is removed and the timer cancelled so the timeout
                // task cannot reject the settled call.
                JSObject res = new JSObject();
                res.put("success", true);
                res.put("ssid", getCurrentSSID());
                call.resolve(res);
                context.unregisterReceiver(this);
                timer.cancel();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        appContext.registerReceiver(broadcastReceiver, intentFilter);

        // Both SSID and pre-shared key are wrapped in double quotes, the form WifiConfiguration
        // uses for a plain name and a text passphrase.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + password + "\"";

        WifiManager wifiManager = getWifiManager();

        wifiManager.addNetwork(wifiConfig);
        // Fine location is required to list configured networks. On failure, both the receiver and
        // the timer are released before rejecting.
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            appContext.unregisterReceiver(broadcastReceiver);
            timer.cancel();
            call.reject(FINE_LOCATION_ERROR_MESSAGE);
            return;
        }
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        // For the first saved entry with this SSID, the current network is dropped, the entry is
        // enabled with attemptConnect set to true, and then a reconnect is requested.
        for (WifiConfiguration configuration : list) {
            if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(configuration.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
        // set timer to stop the connection attempt after the timeout (or the state changes)
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs after the timeout, for example 10 seconds at the default of 10000. It only
                // fires if the receiver has not cancelled the timer first.
                appContext.unregisterReceiver(broadcastReceiver);
                call.reject("Could not connect to this SSID: " + ssid);
            }
        }, timeout);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectToWifiNetworkForAndroidVersionsGreaterThanQ(String ssid, String password, final int timerDelay, final PluginCall call) {
        // Describes the target network as a WPA2 network with the given SSID and passphrase.
        final WifiNetworkSpecifier networkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        // Asks for Wi-Fi transport only and drops the TRUSTED and INTERNET requirements, so a
        // network without internet access can still satisfy the request.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.setNetworkSpecifier(networkSpecifier);
        NetworkRequest request = builder.build();

        final ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager != null) {
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull final Network network) {
                    super.onAvailable(network);
                    // bind the process to the network after the given delay
                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Clearing any previous binding before binding the new network makes
                            // all process traffic use the requested network.
                            connectivityManager.bindProcessToNetwork(null);
                            connectivityManager.bindProcessToNetwork(network);
                            JSObject res = new JSObject();
                            res.put("success", true);
                            res.put("ssid", getCurrentSSID());
                            call.resolve(res);
                            // The one-shot timer is cancelled after its task runs so its thread
                            // ends.
                            timer.cancel();
                        }
                    };
                    timer.schedule(timerTask, timerDelay);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    call.reject("could not connect to network");
                }
            };

            // The request stays active with this callback; the code never calls
            // unregisterNetworkCallback.
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }

    /**
     * System services are looked up on the application context on every call instead of being
     * cached.
     */
    private WifiManager getWifiManager() {
        return (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Returns null only when the WifiManager is unavailable; otherwise the SSID is passed through
     * from WifiInfo as is.
     */
    private String getCurrentSSID() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getSSID();
        }
        return null;
    }

    /**
     * DhcpInfo stores the gateway as a packed int, which intToInetAddress converts to dotted form.
     */
    private String getGateway() {
        WifiManager wifiManager = getWifiManager();
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        InetAddress address = intToInetAddress(dhcp.gateway);
        if (address != null) {
            return address.getHostAddress();
        }

        return null;
    }

    private boolean isWifiAdapterOn() {
        return getWifiManager().isWifiEnabled();
    }

    /**
     * From API 28 LocationManager answers directly. Older versions read the secure location mode,
     * which defaults to off when the setting is missing, so a missing value counts as disabled.
     */
    private Boolean isLocationEnabled() {
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            // This is Deprecated in API 28 and replaced with above Method but works for older APIS.
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * Either location permission is enough here. Steps that list scan results or configured
     * networks check separately for ACCESS_FINE_LOCATION.
     */
    private boolean isLocationPermissionsGranted() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private InetAddress intToInetAddress(int ip) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (ip & 0xFF);
        bytes[1] = (byte) ((ip >> 8) & 0xFF);
        bytes[2] = (byte) ((ip >> 16) & 0xFF);
        bytes[3] = (byte) ((ip >> 24) & 0xFF);
        // getByAddress rejects only arrays of an illegal length, so with four bytes the null
        // branch is not expected to run.
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
