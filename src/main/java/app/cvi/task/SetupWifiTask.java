/*
 * Moves a device onto the home wifi in three steps and reports each step as JSON progress. It
 * joins the device network, sends the home settings to the device, and then rejoins the home
 * network. The connect and restore listeners set their bound flags from outside this thread, and
 * runWifiStep polls those flags. The result and resultCode fields are shared between the steps, so
 * a later step can overwrite an earlier one's outcome.
 */
package app.cvi.task;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketException;

import app.util.CommonUtils;

public class SetupWifiTask extends CviCallbackTask {
    public final String pinCode;
    public final String homePassword;
    public final String homeSsid;
    public final CviLogic logic;
    public final String deviceSsid;
    /**
     * This is created in doInBackground before any step runs, because steps 1 and 3 read its bound
     * flag.
     */
    public WifiNetworkListener connectStep;
    /**
     * This holds the text that doInBackground returns. Steps 2 and 3 both write it.
     */
    public String result;
    public WifiNetworkListener restoreStep;
    /**
     * True only if step 1 saw the device network bound within its polling window.
     */
    public boolean wifiChanged;

    public SetupWifiTask(CviLogic logic, CviCallBack callback, String deviceSsid, String homeSsid, String homePassword, String pinCode) {
        super(callback);
        this.logic = logic;
        this.deviceSsid = deviceSsid;
        this.homeSsid = homeSsid;
        this.homePassword = homePassword;
        this.pinCode = pinCode;
    }

    // Lets the step listeners report progress through this task
    public static void publishConnectStep(SetupWifiTask task, Object[] values) {
        // The cast succeeds only because both listener callers pass a String array. Any other
        // array type would throw ClassCastException.
        task.publishProgress((String[]) values);
    }

    public static void publishRestoreStep(SetupWifiTask task, Object[] values) {
        task.publishProgress((String[]) values);
    }

    // Step 1 joins the device network, step 2 sends the home wifi settings to the device,
    // step 3 forgets the device network and returns to the home wifi.
    private boolean runWifiStep(int step) {
        switch (step) {
            case 1:
                // connectWifi only starts the join. The loop below then polls bound 30 times at
                // 500 ms, which gives up after about 15 seconds.
                CviLogic.connectWifi(this.logic, CviLogic.getContext(this.logic), this.connectStep);
                int try_connect_count = 0;
                while (try_connect_count < 30 && !this.connectStep.bound) {
                    try {
                        // An interrupted sleep is swallowed but still counts as a try, so an
                        // interrupt shortens the wait.
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    try_connect_count++;
                }
                return this.connectStep.bound;
            case 2:
                try {
                    // This is the same request and error mapping as SendWifiConfigTask, but it
                    // uses label 1088 and stores into the shared fields instead of returning.
                    String echoResult = CviLogic.getRestApi(this.logic).sendWifiConfig(this.homeSsid, this.homePassword, this.pinCode, 5);
                    this.result = CviLogic.parseMacAddressResponse(this.logic, echoResult);
                } catch (IOException e) {
                    if (e instanceof SocketException) {
                        this.resultCode = 1;
                    } else {
                        this.resultCode = 4;
                    }
                    this.result = CviLogic.getDeviceEchoErrorMessage(this.logic);
                } catch (Exception e) {
                    this.resultCode = -1;
                    this.result = CommonUtils.appendLogicLabel(this.logic, new StringBuilder(), "1088");
                }
                // Step 2 always returns true, so a send failure shows only in resultCode and
                // result.
                return true;
            case 3:
                CviLogic.connectWifi(this.logic, CviLogic.getContext(this.logic), this.restoreStep);
                WifiManager wifiManager = (WifiManager) CviLogic.getContext(this.logic).getSystemService(Context.WIFI_SERVICE);
                // WifiConfiguration.SSID is stored in double quotes, so contains is used here
                // instead of equals. For example, deviceSsid Cam matches "Cam" and also "Cam2".
                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                    String ssid = wifiConfiguration.SSID;
                    if (ssid != null && ssid.contains(this.deviceSsid)) {
                        wifiManager.removeNetwork(wifiConfiguration.networkId);
                        // The configuration is saved after each removal, so every removal is
                        // persisted even if a later one fails.
                        wifiManager.saveConfiguration();
                    }
                }
                int try_restore_count = 0;
                while (try_restore_count < 30 && !this.restoreStep.bound) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    try_restore_count++;
                }
                boolean restored = this.restoreStep.bound;
                // A failed restore replaces any result or code from steps 1 and 2 with its own.
                if (!restored) {
                    this.resultCode = 1;
                    this.result = "Restore home wifi failed";
                }
                return restored;
            default:
                return true;
        }
    }

    @Override
    public String doInBackground(Void... params) {
        // Resetting result means a run with a successful step 1 and no step 2 output still returns
        // a string, not null.
        this.result = "";
        this.connectStep = new ConnectWifiStep(this, CviLogic.getContext(this.logic), this.deviceSsid);
        this.restoreStep = new RestoreWifiStep(this, CviLogic.getContext(this.logic), this.homeSsid, this.homePassword);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", 1);
        jsonObject.addProperty(CviLogic.getMessageKey(this.logic), "Change wifi");
        publishProgress(new String[]{jsonObject.toString()});
        // Progress for step 1 is published before the wait starts. ConnectWifiStep publishes step
        // 1 again once it is bound.
        this.wifiChanged = runWifiStep(1);
        if (this.wifiChanged) {
            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("step", 2);
            jsonObject1.addProperty(CviLogic.getMessageKey(this.logic), "Setting home wifi 's password to device");
            publishProgress(new String[]{jsonObject1.toString()});
            runWifiStep(2);
        } else {
            this.resultCode = 1;
            // For example, the result becomes "Device " followed by the connect-timeout message,
            // with code 1.
            this.result = CommonUtils.newBuilder("Device ").append(CviLogic.getConnectTimeoutMessage(this.logic)).toString();
        }
        JsonObject jsonObject2 = new JsonObject();
        jsonObject2.addProperty("step", 3);
        jsonObject2.addProperty(CviLogic.getMessageKey(this.logic), "Restore to home wifi");
        publishProgress(new String[]{jsonObject2.toString()});
        // Step 3 runs whether or not step 1 succeeded, so the phone always tries to return to the
        // home network. Its return value is ignored here.
        runWifiStep(3);
        return this.result;
    }
}
