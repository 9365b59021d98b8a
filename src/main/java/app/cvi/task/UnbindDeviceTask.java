/*
 * Clears the home cache, then asks the server to unbind the device's ID and wraps the reply as an
 * object. Unlike the edit and zone tasks, it catches socket timeouts as code 1. An expired token
 * gets one refresh and one retry; a false refresh gives code 2, and an exception in that path
 * gives -1.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

/**
 * Unbinds a device by its ID and returns the wrapped server reply.
 */
public class UnbindDeviceTask extends CviCallbackTask
{
    public final CviLogic logic;
    /**
     * Only its ID is used; a null device throws inside the try after the cache was cleared, ending
     * as -1.
     */
    public final BindingDevice device;

    public UnbindDeviceTask(CviLogic logic, CviCallBack callback, BindingDevice device)
    {
        super(callback);
        this.logic  = logic;
        this.device = device;
    }

    @Override
    public String doInBackground(Void ...params)
    {
        String dataResponse;

        if (!CviLogic.checkNetworkAvailable(logic)) {
            resultCode = 3;
            dataResponse = "";

        } else {
            try {
                // clearHomeCache() runs only before the first attempt.
                CviLogic.getAccountStore(logic).clearHomeCache();

                dataResponse = CviLogic.wrapObjectResponse(logic, CviLogic.getRestApi(logic).unbindDevice(device.getDeviceID()));

            } catch (AccessDeniedException err) {
                resultCode   = 2;
                dataResponse = CviLogic.getPermissionDeniedMessage(logic);

            } catch (TokenExpiredException err) {
                // auto - refresh session
                try {
                    if (CviLogic.refreshSession(logic)) {
                        // A timeout during this retry lands in the -1 branch below, not in the
                        // code 1 branch.
                        dataResponse = CviLogic.wrapObjectResponse(logic, CviLogic.getRestApi(logic).unbindDevice(device.getDeviceID()));

                    } else {
                        resultCode = 2;
                        dataResponse = CviLogic.getLoginExpiredMessage(logic);
                    }

                } catch (Exception restErr) {
                    resultCode = -1;
                    dataResponse = CviLogic.getForcedLogoutMessage(logic);
                }

            } catch (SocketTimeoutException err) {
                resultCode = 1;
                dataResponse = CviLogic.getConnectTimeoutMessage(logic);

            } catch (Exception err) {
                resultCode = -1;
                // Any other exception ends as -1 with the task's label appended.
                dataResponse = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "2106");
            }

        }

        return dataResponse;
    }

}
