/*
 * Sends a device edit built from a JSON payload and returns the server reply as is.
 * parseDeviceEdit turns the payload into four strings, the home cache is cleared, then editDevice
 * sends them with the third wrapped in a one-element array. Failures map to codes 3, 2 and -1 as
 * in the other tasks, with one refresh and retry on an expired token. A socket timeout has no
 * catch of its own and ends as -1.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class EditDeviceTask extends CviCallbackTask
{
    public final CviLogic logic;
    public final JsonObject payload;

    public EditDeviceTask(CviLogic logic, CviCallBack callback, JsonObject payload) {
        super(callback);
        this.logic   = logic;
        this.payload = payload;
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
                // Parsing comes before clearing the cache, so a payload that fails to parse leaves
                // the cache intact and ends as -1.
                String[] data = CviLogic.parseDeviceEdit(logic, payload);
                // clearHomeCache() runs only before the first attempt. The retry after refreshing the
                // session skips it.
                CviLogic.getAccountStore(logic).clearHomeCache();
                dataResponse = CviLogic.getRestApi(logic).editDevice(
                    data[0],
                    data[1],
                    new String[]{data[2]},
                    data[3]
                );

            } catch (AccessDeniedException err) {
                resultCode   = 2;
                dataResponse = CviLogic.getPermissionDeniedMessage(logic);

            } catch (TokenExpiredException err) {
                // auto - refresh session
                try {
                    if (CviLogic.refreshSession(logic)) {
                        // The payload is parsed again for the retry.
                        String[] data = CviLogic.parseDeviceEdit(logic, payload);
                        dataResponse = CviLogic.getRestApi(logic).editDevice(
                                data[0], data[1], new String[]{data[2]}, data[3]);

                    } else {
                        resultCode   = 2;
                        dataResponse = CviLogic.getLoginExpiredMessage(logic);
                    }

                } catch (Exception restErr) {
                    resultCode   = -1;
                    dataResponse = CviLogic.getForcedLogoutMessage(logic);
                }

            } catch (Exception err) {
                resultCode = -1;
                dataResponse = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1852");
            }
        }
        return dataResponse;
    }

}
