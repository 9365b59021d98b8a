/*
 * Fetches the owners of one home in the background, with no cache. The getOwners response goes
 * through wrapArrayOrError and becomes the task result. After an expired token the session is
 * refreshed once and getOwners is called again. Any failure inside that retry becomes -1 with the
 * forced-logout message.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

/**
 * Sends getOwners for homeId in the background. resultCode: 3 no network, 2 access or login,
 * 1 timeout, -1 anything else.
 */
public class OwnerListTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String homeId;

    public OwnerListTask(CviLogic logic, CviCallBack listener, String homeId) {
        super(listener);
        this.logic = logic;
        this.homeId = homeId;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        // The call is never attempted without a network, and the result stays empty.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                // The raw response is always passed to wrapArrayOrError, so the caller gets either
                // an array or an error body.
                responseJson = CviLogic.wrapArrayOrError(logic, 
                    CviLogic.getRestApi(logic).getOwners(homeId));
            } catch (AccessDeniedException e) {
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // One retry only, and only when refreshSession reports a new session.
                    if (CviLogic.refreshSession(logic)) {
                        responseJson = CviLogic.wrapArrayOrError(logic, 
                            CviLogic.getRestApi(logic).getOwners(homeId));
                    } else {
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // A timeout during the retry ends here, not in the code-1 branch.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                // A timeout of the first request.
                this.resultCode = 1;  // 超时错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Catch-all with this task's own label from appendLogicLabel.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "753");
            }
        }
        // Empty string if the network check failed.
        return responseJson;
    }
}
