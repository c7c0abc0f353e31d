package com.melnebex.WinTouch2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): MainActivity in its host, Robolectric, on a phone on Wi-Fi -Dssid with
 * gateway -Dgateway; posts each call of -Dcalls ("Plugin.method {options}", split by ";") to the
 * bridge and prints each reply and each activity that the app starts.
 * mvn -q test -Dtest=Start -Dcalls='NativeMarket.search {"terms":"wifi"}; WifiPlugin.getSSID'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Page page = new Page(System.getProperty("ssid", "Home"), System.getProperty("gateway", "192.168.1.1"));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("[. ]", 3);
            if (parts.length < 2) {
                continue;
            }
            String callbackId = page.post(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            try {
                System.out.println(call.trim() + "\n  reply: " + page.reply(callbackId));
            } catch (AssertionError e) {
                System.out.println(call.trim() + "\n  no reply in 5 s");
            }
            for (Intent started; (started = shadowOf(page.app).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started.getAction() + (started.getData() == null ? "" : " " + started.getDataString()));
            }
        }
    }
}
