package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

/**
 * Returns the zone list of a home. It is read from the account store entry (4, homeId) unless
 * that entry needs a refresh.
 */
public class ZoneListTask extends CviCallbackTask
{
    public final CviLogic logic;
    public final String homeId;

    public ZoneListTask(CviLogic logic, CviCallBack callback, String homeId) {
        super(callback);
        this.logic    = logic;
        this.homeId   = homeId;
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
                // A fresh fetch stores the raw response and returns it wrapped under "data", as
                // the cached read and the retry do.
                if (CviLogic.getAccountStore(logic).isCacheExpired(4, homeId)) {
                    String response = CviLogic.getRestApi(logic).getZone(homeId);
                    CviLogic.getAccountStore(logic).saveCache(4, homeId, response);
                    dataResponse = CviLogic.wrapArrayData(logic, response);

                } else {
                    String response = CviLogic.getAccountStore(logic).readCache(4, homeId);
                    dataResponse = CviLogic.filterDeviceListResponse(logic, response);
                }

            } catch (AccessDeniedException err) {
                resultCode = 2;
                dataResponse = CviLogic.getPermissionDeniedMessage(logic);

            } catch (TokenExpiredException err) {
                // auto - refresh session
                try {
                    if (CviLogic.refreshSession(logic)) {
                        String response = CviLogic.getRestApi(logic).getZone(homeId);
                        CviLogic.getAccountStore(logic).saveCache(4, homeId, response);
                        // The retry stores the raw response and returns it through wrapArrayData.
                        dataResponse = CviLogic.wrapArrayData(logic, response);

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
                // Code 1. onPostExecute chooses between connect timeout and task timeout from this
                // text.
                dataResponse = CviLogic.getConnectTimeoutMessage(logic);

            } catch (Exception err) {
                resultCode = -1;
                dataResponse = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1905");
            }
        }

        return dataResponse;
    }

}
