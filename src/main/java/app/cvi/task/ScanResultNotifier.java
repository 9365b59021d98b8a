/*
 * Hands one resolved service to the discovery listener's callback on the main thread. In
 * single-match mode only the record whose macAddress equals the listener's is reported. It gets
 * status 0 and the success message, goes to onDone, and the scan task is asked to cancel.
 * Otherwise every record goes to onUpdate unchanged.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class ScanResultNotifier implements Runnable {
    public final BonjourDiscoveryListener listener;
    public final JsonObject result;
    public ScanResultNotifier(BonjourDiscoveryListener listener, JsonObject result) {
        this.listener = listener;
        this.result = result;
    }
    @Override
    public void run() {
        if (listener.singleMatch){
            // A record whose MAC is "unknow" never matches a real address, so it is dropped.
            if (result.get("macAddress").getAsString().equals(listener.macAddress)){
                result.addProperty(CviLogic.getStatusKey(listener.logic), 0);
                result.addProperty(CviLogic.getMessageKey(listener.logic), CviLogic.getSuccessValue(listener.logic));
                listener.callback.onDone(result);
                listener.task.setCancelRequested(true);
            }
        }else {
            listener.callback.onUpdate(result);
        }
    }
}
