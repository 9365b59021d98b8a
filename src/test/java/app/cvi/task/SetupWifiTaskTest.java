/*
 * Drives the Wi-Fi set-up through CviAPI under Robolectric by faking the network changes the SDK
 * waits for. The first test scans in a fake open device network and starts the set-up. It then
 * simulates joining the device network and, later, the home network. Finally it checks that the
 * device network is no longer saved, and it checks the reported MAC and the last progress message.
 * The second test points the device port at a local socket that never replies, calls the sending
 * step directly and expects a task timeout.
 */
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

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.AppHarness.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The Wi-Fi set-up path below Android 10: the SDK joins the device's network, sends it the home
 * Wi-Fi, then forgets the device network and goes back home. From Android 10 on only the sending
 * step runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWifiTaskTest {

    /**
     * Makes the SDK believe the phone is now on the given SSID. It sets the shadow WifiManager's
     * connection info, then waits up to five seconds for the SDK to register a network callback.
     * After that it calls onAvailable with a fake network on each registered callback.
     */
    private static void join(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        AppHarness.waitUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5000);
        Network network = ShadowNetwork.newInstance(7);
        // Loops over a copy, so a callback that unregisters itself inside onAvailable can't cause
        // a ConcurrentModificationException.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
    }

    @Test
    public void joinsTheDeviceNetworkSendsTheHomeWifiAndGoesBack() throws Exception {
        AppHarness.devices();
        AppHarness.freshInstall();
        Context context = RuntimeEnvironment.getApplication();
        Answer answer = new Answer();
        CviAPI api = new CviAPI(context);
        ScanResult deviceNetwork = new ScanResult();
        deviceNetwork.SSID = "cvi-Outlet4a1b27";
        // "[ESS]" contains neither WEP nor PSK, so getCipherType treats the device network as open
        // and connect() adds it with no key.
        deviceNetwork.capabilities = "[ESS]";
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(deviceNetwork));

        assertTrue(api.requestWifiSetup("HomeNet", "home-pass", "cvi-Outlet4a1b27", "20481736", answer));
        join("cvi-Outlet4a1b27");
        // Waits up to ten seconds for at least four progress updates before reporting the move
        // back to HomeNet, so that the return comes after those earlier stages.
        AppHarness.waitUntil(() -> answer.updates.size() >= 4, 10000);
        join("HomeNet");
        answer.await();

        for (WifiConfiguration saved : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            assertFalse(saved.SSID.contains("cvi-Outlet4a1b27"));
        }
        // The MAC in the done answer is compared as twelve lowercase hex digits with no
        // separators.
        assertEquals("02c0de4a1b27", answer.done.get("macAddress").getAsString());
        assertEquals("Back to HomeNet", answer.updates.get(answer.updates.size() - 1).get("message").getAsString());
    }

    @Test
    public void aDeviceThatNeverAnswersTheHomeWifiIsATimeout() throws Exception {
        AppHarness.devices();
        AppHarness.freshInstall();
        String devicePort = System.getProperty("cviot.device_port");
        // Port 0 lets the OS choose a free port, and the socket listens on loopback with a backlog
        // of 1. The test never accepts or answers a connection, so the home Wi-Fi request gets no
        // reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("cviot.device_port", String.valueOf(silent.getLocalPort()));
            Answer answer = new Answer();
            new CviAPI(RuntimeEnvironment.getApplication())._2_setDeviceHome_InDeviceLAN("HomeNet", "home-pass", "20481736", answer);
            assertEquals(CviError.ERR_TIMEOUT_TASK, answer.await().error);
        } finally {
            // Puts back the earlier port value so that later tests are not pointed at the closed
            // socket.
            System.setProperty("cviot.device_port", devicePort);
        }
    }
}
