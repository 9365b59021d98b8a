package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

/**
 * Callback that ignores every result. The logic argument is not stored, and only deviceName is
 * kept.
 */
public class SilentCallback implements CviCallBack {
    public final String deviceName;

    public SilentCallback(CviLogic cviLogic, String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void onUpdate(JsonObject update) {
        update.toString();
    }

    @Override
    public void onDone(JsonObject result) {
        result.toString();
    }

    @Override
    public void onFailed(CviError error, String message) {
    }
}
