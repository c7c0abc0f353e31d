/*
 * Capacitor bridge activity that adds three native plugins to the bridge.
 */
package com.melnebex.WinTouch2;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.nativemarket.NativeMarket;
import com.melnebex.plugins.zip.ZipPluginPlugin;
import com.melnebex.wifi.WifiPluginPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are registered before super.onCreate, because that call builds the bridge from the
        // registered plugins.
        registerPlugin(WifiPluginPlugin.class);
        registerPlugin(ZipPluginPlugin.class);
        registerPlugin(NativeMarket.class);
        super.onCreate(savedInstanceState);
    }
}
