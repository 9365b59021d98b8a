/*
 * Forwards each of the three callbacks to the activity log as one line made of the prefix, the
 * callback tag and the payload.
 */
package app.discovery;

import com.seltedor.iot_lib.UnitTestActivity;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.google.gson.JsonObject;

public class PrefixLogCallback implements CviCallBack {

    public final UnitTestActivity activity;
    public final String prefix;

    public PrefixLogCallback(UnitTestActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    @Override
    public void onDone(JsonObject jsonObject) {
        // A null jsonObject makes toString throw, so onDone and onUpdate expect non-null payloads.
        activity.printLog(this.prefix + "[onDone]>>" + jsonObject.toString());
    }

    @Override
    public void onFailed(CviError cviError, String s) {
        activity.printLog(this.prefix + "[onFailed]>>" + s);
    }

    @Override
    public void onUpdate(JsonObject jsonObject) {
        activity.printLog(this.prefix + "[onUpdate]>>" + jsonObject.toString());
    }
}
