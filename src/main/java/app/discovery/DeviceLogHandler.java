/*
 * Logs device updates delivered as Handler messages. For what values 0, 1 and 2 it prints the
 * device_id and data strings from the message bundle, and it ignores every other value.
 */
package app.discovery;

import android.os.Handler;
import android.os.Message;

import com.seltedor.iot_lib.UnitTestActivity;

import app.util.CommonUtils;

public class DeviceLogHandler extends Handler {

    public final UnitTestActivity activity;

    public DeviceLogHandler(UnitTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
            case 1:
            case 2:
                // A missing key makes getString return null, so the log line reads
                // "DeviceID:null".
                activity.printLog(CommonUtils.newBuilder("DeviceID:").append(msg.getData().getString("device_id")).toString());
                activity.printLog(CommonUtils.newBuilder("[update]:").append(msg.getData().getString("data")).toString());
                break;

        }
    }
}
