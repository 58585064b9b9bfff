package com.brisazo.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's current Wi-Fi network, as smart config needs it: its SSID and its security.
 */
public class WifiManagerUtil {
    private final WifiManager mWifiManager;

    public WifiManagerUtil(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * SSID of the connected network without the quotes Android adds; "" when not connected.
     */
    public String getSSID() {
        WifiInfo info = (mWifiManager != null) ? mWifiManager.getConnectionInfo() : null;
        String ssid = (info != null) ? info.getSSID() : null;
        if (ssid == null || ssid.equals("<unknown ssid>"))
            return "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * Security of the connected network from the scan results, for native_smart_config_start:
     * "WPA2", "WPA", "WEP" or "OPEN" ("OPEN" also when the network is not in the results).
     */
    public String getCurrentEncryptString() {
        String ssid = getSSID();
        List<ScanResult> results = (mWifiManager != null) ? mWifiManager.getScanResults() : null;
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    String caps = (result.capabilities != null) ? result.capabilities : "";
                    if (caps.contains("WPA2") || caps.contains("RSN"))
                        return "WPA2";
                    if (caps.contains("WPA"))
                        return "WPA";
                    if (caps.contains("WEP"))
                        return "WEP";
                    return "OPEN";
                }
            }
        }
        return "OPEN";
    }
}
