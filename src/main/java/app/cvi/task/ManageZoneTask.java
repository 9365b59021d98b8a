/*
 * Sends a zone action built from a JSON payload and returns the server reply as is.
 * parseZoneAction turns the payload into five strings, the home cache is cleared, and manageZone
 * sends them with the fourth wrapped in a one-element array. An expired token gets one session
 * refresh and one retry; a false refresh gives code 2, and any exception in that path gives -1.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class ManageZoneTask extends CviCallbackTask
{
    public final CviLogic logic;
    public final JsonObject payload;

    public ManageZoneTask(CviLogic logic, CviCallBack callback, JsonObject payload) {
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
                // Parsed before the cache is cleared, so a bad payload fails with -1 and leaves
                // the cache as it was.
                String[] data = CviLogic.parseZoneAction(logic, payload);
                // clearHomeCache() runs only before the first attempt, not before the retry below.
                CviLogic.getAccountStore(logic).clearHomeCache();

                dataResponse = CviLogic.getRestApi(logic).manageZone(
                     data[0],
                     data[1],
                     data[2],
                    new String[]{data[3]},
                     data[4]
                );

            } catch (AccessDeniedException err) {
                resultCode    = 2;
                dataResponse  = CviLogic.getPermissionDeniedMessage(logic);

            } catch (TokenExpiredException err) {
                // auto - refresh session
                try {
                    if (CviLogic.refreshSession(logic)) {
                        String[] data = CviLogic.parseZoneAction(logic, payload);
                        dataResponse = CviLogic.getRestApi(logic).manageZone(
                                data[0], data[1], data[2], new String[]{data[3]}, data[4]);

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
                // Socket timeouts have no catch of their own, so they also land here with code -1
                // rather than 1.
                dataResponse = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "2006");
            }
        }

        return dataResponse;
    }

}
