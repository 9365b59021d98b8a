/*
 * Collects devices reported by a Bonjour scan into a caller-supplied list and logs every callback
 * to the activity. onUpdate adds a device only when all six fields are present and the stage is
 * exactly "unbind". onDone logs how many devices the list holds at that moment.
 */
package app.discovery;

import com.seltedor.iot_lib.UnitTestActivity;
import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.util.CommonUtils;

public class BonjourScanCallback implements CviCallBack {

    public final UnitTestActivity activity;
    /**
     * This is the caller's list object, so the additions in onUpdate are visible to the caller.
     */
    public final ArrayList devices;

    public BonjourScanCallback(UnitTestActivity activity, ArrayList devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public void onDone(JsonObject jsonObject) {
        // The count includes anything already in the list before the scan began.
        activity.printLog(CommonUtils.newBuilder("搜家未綁[onDone]>>[onDone]>> 一共找到 ").append(this.devices.size()).append(" 個裝置\"未綁定\"").toString());
    }

    @Override
    public void onFailed(CviError cviError, String s) {
        activity.printLog("搜家未綁[onFailed]>>" + s);
    }

    @Override
    public void onUpdate(JsonObject jsonObject) {
        activity.printLog(CommonUtils.newBuilder("搜尋家網[onUpdate]>>").append(jsonObject.toString()).toString());
        BonjourDevice device = new BonjourDevice();
        try {
            // A missing field makes get return null, so getAsString throws. The catch then skips
            // the device, so all six fields are required.
            device.setName(jsonObject.get("name").getAsString());
            device.setHost(jsonObject.get("host").getAsString());
            device.setPort(jsonObject.get("port").getAsString());
            device.setMacAddress(jsonObject.get("macAddress").getAsString());
            device.setModel(jsonObject.get("model").getAsString());
            device.setStage(jsonObject.get("stage").getAsString());
            // The comparison is exact, so a stage that differs only in case is not collected.
            if (device.getStage().equals("unbind")) {
                this.devices.add(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
