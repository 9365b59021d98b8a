/*
 * Fetches one device's detail off the UI thread and returns it wrapped, leaving resultCode at 0 on
 * success. Each failure sets a code and a message for the base class: no network gives 3, access
 * denied 2, a socket timeout 1 and anything else -1. An expired token triggers one session refresh
 * and one retry.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

public class DeviceDetailTask extends CviCallbackTask
{
    public final CviLogic   logic;
    public final String     deviceId;

    public DeviceDetailTask(CviLogic logic, CviCallBack callback, String deviceId)
    {
        super(callback);
        this.logic    = logic;
        this.deviceId = deviceId;
    }

    @Override
    public String doInBackground(Void ...params)
    {

        String dataResponse;

        // Checked before any request; the empty result is ignored because code 3 maps to a fixed
        // message.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            resultCode = 3;
            dataResponse = "";

        } else {
            try {
                String response = CviLogic.getRestApi(logic).getDeviceDetail(deviceId);
                dataResponse    = CviLogic.wrapDetailResponse(logic, deviceId, response);

            } catch (AccessDeniedException err) {
                resultCode    = 2;
                dataResponse  = CviLogic.getPermissionDeniedMessage(logic);

            } catch (TokenExpiredException err) {
                // auto - refresh session
                try {
                    // A false refresh gives code 2; any exception from the refresh or the retry,
                    // even a timeout, gives -1, not 1.
                    if (CviLogic.refreshSession(logic)) {
                        String response = CviLogic.getRestApi(logic).getDeviceDetail(deviceId);
                        dataResponse    = CviLogic.wrapDetailResponse(logic, deviceId, response);

                    } else {
                        resultCode   = 2;
                        dataResponse = CviLogic.getLoginExpiredMessage(logic);
                    }

                } catch (Exception restErr) {
                    resultCode  = -1;
                    dataResponse = CviLogic.getForcedLogoutMessage(logic);
                }

            } catch (SocketTimeoutException err) {
                resultCode = 1;
                dataResponse = CviLogic.getConnectTimeoutMessage(logic);

            } catch (Exception err) {
                resultCode  = -1;
                // Each task in this package passes its own label here.
                dataResponse = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1764");
            }
        }

        return dataResponse;
    }

}
