package com.seltedor.iot_lib.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a Wi-Fi network by SSID (the path used below Android 10).
 */
public class WifiAutoConnectManager {
    public enum WifiCipherType {
        WIFICIPHER_WEP,
        WIFICIPHER_WPA,
        WIFICIPHER_NOPASS
    }

    private final WifiManager wifiManager;

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * The cipher the network advertises in the last scan results; an SSID not seen there is taken
     * as an open network.
     */
    public static WifiCipherType getCipherType(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (ScanResult result : wifiManager.getScanResults()) {
            if (ssid.equals(result.SSID)) {
                if (result.capabilities.contains("WEP")) {
                    return WifiCipherType.WIFICIPHER_WEP;
                } else if (result.capabilities.contains("PSK")) {
                    return WifiCipherType.WIFICIPHER_WPA;
                }
                break;
            }
        }
        return WifiCipherType.WIFICIPHER_NOPASS;
    }

    /**
     * Adds the network and asks the system to switch to it. Returns false when it can't be added.
     */
    public boolean connect(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case WIFICIPHER_WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case WIFICIPHER_WPA:
                config.preSharedKey = "\"" + password + "\"";
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }
}
