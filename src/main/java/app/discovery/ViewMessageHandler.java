/*
 * Handles messages on its Looper's thread. Only what value 97 has an effect, which is to construct
 * a View with the activity as its context.
 */
package app.discovery;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.seltedor.iot_lib.UnitTestActivity;

public class ViewMessageHandler extends Handler {

    public final UnitTestActivity activity;

    public ViewMessageHandler(UnitTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 97) {
            new View(this.activity);
        }
    }
}
