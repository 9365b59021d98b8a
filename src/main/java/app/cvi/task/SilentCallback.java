package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

/**
 * Callback that ignores every result. The logic argument is not stored, and only tag is
 * kept.
 */
public class SilentCallback implements CviCallBack {
    public final String tag;

    public SilentCallback(CviLogic cviLogic, String tag) {
        this.tag = tag;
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
