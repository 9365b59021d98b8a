/*
 * Scans for nearby Wi-Fi networks and posts those whose SSID contains a keyword, ignoring case.
 * scanSSID registers a BroadcastReceiver for scan results and then asks WifiManager to scan. The
 * receiver filters the results into the static ssidList, posts an SsidResult and unregisters
 * itself, so it handles one broadcast. The returned Result reflects only whether startScan was
 * accepted.
 */
package com.seltedor.opro9home.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.opro9home.data.model.SSID;
import com.seltedor.opro9home.ui.binding.SsidResult;

import java.util.ArrayList;
import java.util.List;

public class SsidRepository extends BaseRepository {

    private static volatile SsidRepository instance;

    /**
     * The list is static and created once in getInstance. Each scan result empties it before adding
     * its matches, so a result holds only the matches of that scan.
     */
    private static ArrayList<SSID> ssidList;

    private SsidRepository() {
    }


    public static SsidRepository getInstance() {
        if (instance == null) {
            instance = new SsidRepository();
            ssidList = new ArrayList<>();
        }
        return instance;
    }

    /**
     * wifiManager and scanResults are overwritten by each scanSSID call, and the receiver reads
     * them when the broadcast arrives.
     */
    private WifiManager wifiManager;

    private List<ScanResult> scanResults;

    public Result<SsidResult> scanSSID(Activity activity, String keyword, MutableLiveData<SsidResult> liveData) {
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanResults = wifiManager.getScanResults();
                ssidList.clear();
                for (final ScanResult result : scanResults) {
                    // An SSID object is built for every scan result but kept only on a match. For
                    // example, keyword "home" matches "MyHome_5G" because both sides are
                    // lowercased.
                    SSID ssid = new SSID();
                    ssid.setDisplaySSID(result.SSID);
                    if (result.SSID.toLowerCase().contains(keyword.toLowerCase())) {
                        ssidList.add(ssid);
                    }
                }
                // The SsidResult is built from the shared static list that the next scan will
                // clear.
                SsidResult ssidResult = new SsidResult(ssidList);
                liveData.postValue(ssidResult);
                activity.unregisterReceiver(this);
            }
        };
        // The receiver is registered before the scan starts, so the results broadcast cannot
        // arrive before anyone listens.
        activity.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // If startScan returns false, an Error is returned while the receiver stays registered
        // until a scan-results broadcast arrives.
        boolean startScan = wifiManager.startScan();
        if (startScan) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("WifiManager not scan"));
        }
    }
}
