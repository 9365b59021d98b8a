/*
 * Acts as the scan deadline: doInBackground sleeps for timeoutMillis and then returns a status-1
 * "Home scan timeout." JSON string. When the task finishes or is cancelled, the base handler runs
 * first and then discovery is stopped with the listener CviLogic holds. The
 * IllegalArgumentException that NsdManager throws for a listener that is not registered is
 * swallowed, so stopping more than once does no harm.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class ScanTimeoutTask extends CviCallbackTask {
    public final CviLogic logic;
    public final int timeoutMillis;

    public ScanTimeoutTask(CviLogic logic, CviCallBack listener, int timeoutMillis) {
        super(listener);
        this.logic = logic;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void handleCancelled(String result) {
        super.handleCancelled(result);
        // Discovery may already have been stopped elsewhere, and then NsdManager throws
        // IllegalArgumentException.
        try {
            // 停止服务发现
            CviLogic.getNsdManager(logic).stopServiceDiscovery(CviLogic.getDiscoveryListener(logic));
        } catch (IllegalArgumentException ignore) {
        }
    }

    @Override
    public void handlePostExecute(String result) {
        super.handlePostExecute(result);
        try {
            // 停止服务发现
            CviLogic.getNsdManager(logic).stopServiceDiscovery(CviLogic.getDiscoveryListener(logic));
        } catch (IllegalArgumentException ignore) {
        }
    }

    @Override
    public String doInBackground(Void[] params) {
        try {
            // An interrupt ends the sleep early, and the timeout result is still produced.
            Thread.sleep(timeoutMillis);
        } catch (Exception ignore) {
        }
        JsonObject timeoutResult = new JsonObject();
        timeoutResult.addProperty(CviLogic.getStatusKey(logic), 1);
        timeoutResult.addProperty(CviLogic.getMessageKey(logic), "Home scan timeout.");
        return timeoutResult.toString();
    }

    /**
     * AsyncTask hook: it calls the base handleCancelled, which skips this class's override, so
     * discovery is stopped only by the code below.
     */
    @Override
    public void onCancelled(String result) {
        super.handleCancelled(result);
        try {
            // 停止服务发现
            CviLogic.getNsdManager(logic).stopServiceDiscovery(CviLogic.getDiscoveryListener(logic));
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * AsyncTask hook: the base handlePostExecute delivers the timeout result, and then discovery
     * is stopped.
     */
    @Override
    public void onPostExecute(String result) {
        super.handlePostExecute(result);
        try {
            // 停止服务发现
            CviLogic.getNsdManager(logic).stopServiceDiscovery(CviLogic.getDiscoveryListener(logic));
        } catch (IllegalArgumentException ignore) {
        }
    }
}
