package com.seltedor.iot_lib.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the location permissions that Wi-Fi scan results and the current SSID need.
 */
public class WifiScanPermissionsManager {
    private static final int REQUEST_CODE = 998;

    private final Activity activity;

    public WifiScanPermissionsManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when both location permissions are already granted; otherwise asks for the
     * missing ones and returns false.
     */
    public boolean requestLocationAndPermissionsIfNeeded() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }
}
