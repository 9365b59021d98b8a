package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

/**
 * Returns the device list for a key. It is read from the account store entry (4, key) unless that
 * entry needs a refresh.
 */
public class CachedQueryTask extends CviCallbackTask
{
    public final CviLogic logic;
    public final String key;

    public CachedQueryTask(CviLogic logic, CviCallBack callback, String key) {
        super(callback);
        this.logic    = logic;
        this.key      = key;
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
                if (CviLogic.getAccountStore(logic).isCacheExpired(4, key)) {
                    String response = CviLogic.getRestApi(logic).getZone(key);
                    CviLogic.getAccountStore(logic).saveCache(4, key, response);
                    dataResponse = CviLogic.wrapArrayData(logic, response);

                } else {
                    String response = CviLogic.getAccountStore(logic).readCache(4, key);
                    dataResponse = CviLogic.filterDeviceListResponse(logic, response);
                }

            } catch (AccessDeniedException err) {
                resultCode = 2;
                dataResponse = CviLogic.getPermissionDeniedMessage(logic);

            } catch (TokenExpiredException err) {
                // auto - refresh session
                try {
                    if (CviLogic.refreshSession(logic)) {
                        String response = CviLogic.getRestApi(logic).getZone(key);
                        CviLogic.getAccountStore(logic).saveCache(4, key, response);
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
