/*
 * Acts as a timer for service discovery. It sleeps for timeoutMs in the background, then stops the
 * NSD discovery through the logic's listener and reports ERR_TIMEOUT_TASK to the timeout callback,
 * unless a cancel was requested. On cancellation it reports the given result text under the same
 * condition and then stops discovery.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.iot_lib.api.CviLogic;

public class TimeoutCheckTask extends CviCallbackTask {

    public final CviLogic logic;
    public final int timeoutMs;
    public final CviCallBack timeoutCallback;

    public TimeoutCheckTask(CviLogic logic, CviCallBack callback, int timeoutMs, CviCallBack timeoutCallback) {
        super(callback);
        this.logic = logic;
        this.timeoutMs = timeoutMs;
        this.timeoutCallback = timeoutCallback;
    }

    @Override
    public String doInBackground(Void... params) {
        try {
            // The int is widened to long. A negative value makes sleep throw
            // IllegalArgumentException, which is swallowed, so the task finishes at once with code
            // 1.
            Thread.sleep(this.timeoutMs);
        } catch (Exception e) {
        }
        // An interrupted sleep still reaches this line, so an early wake-up is treated as a
        // timeout.
        this.resultCode = 1;
        return "check stop";
    }

    @Override
    public void handlePostExecute(String result) {
        super.handlePostExecute(result);
        try {
            // NsdManager throws IllegalArgumentException when the listener is not registered.
            // Swallowing it lets the timeout report still run after discovery has already stopped.
            CviLogic.getNsdManager(this.logic).stopServiceDiscovery(CviLogic.getDiscoveryListener(this.logic));
        } catch (IllegalArgumentException e) {
        }
        // resultCode is set to 1 only at the end of doInBackground, so this report requires the
        // sleep to have finished.
        if (this.resultCode == 1 && !isCancelRequested()) {
            this.timeoutCallback.onFailed(CviError.ERR_TIMEOUT_TASK, "check timeout");
        }
    }

    @Override
    public void handleCancelled(String result) {
        super.handleCancelled(result);
        try {
            if (!isCancelRequested()) {
                this.timeoutCallback.onFailed(CviError.ERR_TIMEOUT_TASK, result);
            }
            CviLogic.getNsdManager(this.logic).stopServiceDiscovery(CviLogic.getDiscoveryListener(this.logic));
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onPostExecute(String result) {
        // This delegates so that subclasses and the framework callback share the handlePostExecute
        // logic.
        handlePostExecute(result);
    }

    @Override
    public void onCancelled(String result) {
        handleCancelled(result);
    }
}
