/*
 * Reports the end of a scan: onDone receives a new object holding only status 1 and the message
 * "Scan stop", with no device data.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class ScanStopNotifier implements Runnable {
    public final BonjourDiscoveryListener listener;
    public ScanStopNotifier(BonjourDiscoveryListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        JsonObject result = new JsonObject();
        result.addProperty(CviLogic.getStatusKey(listener.logic), 1);
        result.addProperty(CviLogic.getMessageKey(listener.logic), "Scan stop");
        listener.callback.onDone(result);
    }
}
