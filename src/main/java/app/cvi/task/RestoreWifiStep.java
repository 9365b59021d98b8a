/*
 * Listens for the phone rejoining the home network with the given password. Once bound, it reports
 * step 3, for example {"step":3,<message key>:"Back to Home"}, through the owning SetupWifiTask,
 * and then calls unregister.
 */
package app.cvi.task;

import android.content.Context;

import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class RestoreWifiStep extends WifiNetworkListener {
    public final SetupWifiTask task;

    public RestoreWifiStep(SetupWifiTask task, Context context, String ssid, String password) {
        // Unlike the device network step, this one passes a password on to the base listener.
        super(task.logic, context, ssid, password);
        this.task = task;
    }

    @Override
    public void onBound(String ssid) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", 3);
        jsonObject.addProperty(CviLogic.getMessageKey(this.task.logic), "Back to " + ssid);
        SetupWifiTask.publishRestoreStep(this.task, new String[]{jsonObject.toString()});
        unregister();
    }
}
