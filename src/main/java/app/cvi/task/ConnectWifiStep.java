/*
 * Listens for the phone joining the device network during wifi setup. Once bound, it reports step
 * 1 as a JSON string, for example {"step":1,<message key>:"Cam connected"}, through the owning
 * SetupWifiTask, and then calls unregister.
 */
package app.cvi.task;

import android.content.Context;

import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class ConnectWifiStep extends WifiNetworkListener {
    public final SetupWifiTask task;

    public ConnectWifiStep(SetupWifiTask task, Context context, String ssid) {
        // The logic comes from the task, which sets its final logic field in its constructor
        // before this object is built.
        super(task.logic, context, ssid);
        this.task = task;
    }

    @Override
    public void onBound(String ssid) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", 1);
        jsonObject.addProperty(CviLogic.getMessageKey(this.task.logic), ssid + " connected");
        SetupWifiTask.publishConnectStep(this.task, new String[]{jsonObject.toString()});
        unregister();
    }
}
