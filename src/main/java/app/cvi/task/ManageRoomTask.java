/*
 * Sends a room edit described by a JSON object. parseRoomEditParams yields a string array, and the
 * home cache is cleared. manageRoom then gets entries 0 to 2, entry 3 wrapped in a one-element
 * array, and entry 4 as an integer. Its response is returned unchanged. A timeout has no branch of
 * its own and ends as -1.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

import app.util.CommonUtils;

public class ManageRoomTask extends CviCallbackTask {
    public final CviLogic logic;
    public final JsonObject request;

    public ManageRoomTask(CviLogic logic, CviCallBack listener, JsonObject request) {
        super(listener);
        this.logic = logic;
        this.request = request;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        if (!CviLogic.checkNetworkAvailable(logic)) {
            // No network: nothing is parsed or cleared, and code 3 comes with an empty result.
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                // 解析参数
                String[] editParams = CviLogic.parseRoomEditParams(logic, request);
                // This runs after parsing but before the array is indexed, so an array shorter
                // than five entries or a non-integer entry 4 still leaves the cache cleared.
                CviLogic.getAccountStore(logic).clearHomeCache();
                // 发送编辑请求
                responseJson = CviLogic.getRestApi(logic).manageRoom(
                    editParams[0], editParams[1], editParams[2], 
                    new String[]{editParams[3]}, Integer.valueOf(editParams[4]));
            } catch (AccessDeniedException e) {
                // Code 2 without retry.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试编辑请求
                try {
                    if (CviLogic.refreshSession(logic)) {
                        // The retry parses request again and skips clearing the cache.
                        String[] editParams = CviLogic.parseRoomEditParams(logic, request);
                        responseJson = CviLogic.getRestApi(logic).manageRoom(
                            editParams[0], editParams[1], editParams[2], 
                            new String[]{editParams[3]}, Integer.valueOf(editParams[4]));
                    } else {
                        // No new session, so the edit is not resent.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // Any retry failure is reported as a forced logout with code -1.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (Exception e) {
                // Catch-all, including index and number-format errors, with this task's own label.
                this.resultCode = -1;  // 其他错误
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1644");
            }
        }
        // Empty when there was no network.
        return responseJson;
    }
}
