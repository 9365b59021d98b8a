package app.cvi.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.seltedor.iot_lib.api.CviLogic;
import com.seltedor.iot_lib.api.DeviceStatusReceiver;

/**
 * Re-validates the session in the background when the network is available. An ApiException is
 * caught and broadcast as com.seltedor.iot.FORCED_OUT, so the task always returns an empty string.
 */
public class ForcedOutCheckTask extends AsyncTask<Void, String, String> {
    public final CviLogic logic;
    public ForcedOutCheckTask(CviLogic logic){
        this.logic = logic;
    }

    @Override
    public String doInBackground(Void[] params) {
        if (CviLogic.checkNetworkAvailable(logic)) {
            try {
                CviLogic.refreshSession(logic);
            } catch (ApiException e) {
                CviLogic.getContext(logic).sendBroadcast(new Intent().setAction(DeviceStatusReceiver.FORCED_OUT_ACTION));
            }

        }
        return "";
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        getStatus();
        AsyncTask.Status status = AsyncTask.Status.PENDING;
    }
}
