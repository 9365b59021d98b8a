/*
 * Sends a home management request described by a JSON object. parseHomeAction turns request into a
 * string array, and the home cache is cleared. manageHome then gets entries 0 and 1, entry 2
 * wrapped in a one-element array, and entry 3 parsed as an integer. Its response is returned
 * unchanged. There is no timeout branch, so a SocketTimeoutException falls into the generic -1
 * case.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

import app.util.CommonUtils;

public class ManageHomeTask extends CviCallbackTask {
    public final CviLogic logic;
    public final JsonObject request;

    public ManageHomeTask(CviLogic logic, CviCallBack listener, JsonObject request) {
        super(listener);
        this.logic = logic;
        this.request = request;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        // No network: nothing is parsed or cleared, and the result is empty with code 3.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                // 解析参数
                String[] homeParams = CviLogic.parseHomeAction(logic, request);
                // The cache is cleared before manageHome runs, so it stays cleared even when the
                // request or the index parsing then fails.
                CviLogic.getAccountStore(logic).clearHomeCache();
                // homeParams needs at least four entries, and entry 3 must be an integer string.
                // Otherwise the generic -1 branch handles the exception.
                responseJson = CviLogic.getRestApi(logic).manageHome(
                    homeParams[0], homeParams[1], new String[]{homeParams[2]}, Integer.valueOf(homeParams[3]));
            } catch (AccessDeniedException e) {
                // No retry when permission is denied.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    if (CviLogic.refreshSession(logic)) {
                        // The retry parses request again and does not clear the cache a second
                        // time.
                        String[] homeParams = CviLogic.parseHomeAction(logic, request);
                        responseJson = CviLogic.getRestApi(logic).manageHome(
                            homeParams[0], homeParams[1], new String[]{homeParams[2]}, Integer.valueOf(homeParams[3]));
                    } else {
                        // The refresh failed, so manageHome is not sent a second time.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // A failed refresh or retry, a timeout included, gives -1 with the
                    // forced-logout text.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Also catches parse errors from the array and Integer.valueOf, with this task's
                // own label.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1430");
            }
        }
        return responseJson;
    }
}
