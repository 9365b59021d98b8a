package app.cvi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi set-up path below Android 10: the SDK joins the device's network, sends it the home
 * Wi-Fi, then forgets the device network and goes back home.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWifiTaskTest {

    private static void join(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        AppHarness.waitUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5000);
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
    }

    @Test
    public void joinsTheDeviceNetworkSendsTheHomeWifiAndGoesBack() throws Exception {
        AppHarness.devices();
        AppHarness.freshInstall();
        Context context = RuntimeEnvironment.getApplication();
        List<JsonObject> updates = new ArrayList<>();
        JsonObject[] done = new JsonObject[1];
        CviAPI api = new CviAPI(context);
        ScanResult deviceNetwork = new ScanResult();
        deviceNetwork.SSID = "cvi-Outlet4a1b27";
        deviceNetwork.capabilities = "[ESS]";
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(deviceNetwork));

        assertTrue(api.requestWifiSetup("HomeNet", "home-pass", "cvi-Outlet4a1b27", "20481736", new CviCallBack() {
            @Override
            public void onDone(JsonObject result) {
                done[0] = result;
            }

            @Override
            public void onFailed(CviError error, String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onUpdate(JsonObject progress) {
                updates.add(progress);
            }
        }));
        join("cvi-Outlet4a1b27");
        AppHarness.waitUntil(() -> updates.size() >= 4, 10000);
        join("HomeNet");
        AppHarness.waitUntil(() -> done[0] != null, 10000);

        for (WifiConfiguration saved : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            assertFalse(saved.SSID.contains("cvi-Outlet4a1b27"));
        }
        assertEquals("02c0de4a1b27", done[0].get("macAddress").getAsString());
        assertEquals("Back to HomeNet", updates.get(updates.size() - 1).get("message").getAsString());
    }
}
