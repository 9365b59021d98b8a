/*
 * Fetches the sharer list in the background. The raw getSharers response goes through
 * wrapArrayOrError and is returned as the task result. Failures set resultCode and a CviLogic
 * message: 3 with no network, 2 for denied access or a failed refresh, 1 for a first-attempt
 * timeout, -1 otherwise. An expired token gets one refresh and one repeat call.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

/**
 * Fetches the sharers through getSharers, with no caching, and wraps the array or an error body.
 */
public class SharerListTask extends CviCallbackTask {
    public final CviLogic logic;

    public SharerListTask(CviLogic logic, CviCallBack listener) {
        super(listener);
        this.logic = logic;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        if (!CviLogic.checkNetworkAvailable(logic)) {
            // Without network nothing is sent, and the result stays empty.
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                responseJson = CviLogic.wrapArrayOrError(logic, 
                    CviLogic.getRestApi(logic).getSharers());
            } catch (AccessDeniedException e) {
                // No retry for denied access.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // A single retry, and only when refreshSession succeeds.
                    if (CviLogic.refreshSession(logic)) {
                        responseJson = CviLogic.wrapArrayOrError(logic, 
                            CviLogic.getRestApi(logic).getSharers());
                    } else {
                        // The refresh gave no session: code 2 with the login-expired text.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // Anything thrown during the refresh or the repeat call, a timeout included,
                    // becomes -1 with the forced-logout message.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                // Code 1 applies to the first request only.
                this.resultCode = 1;  // 超时错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Catch-all with a label that appendLogicLabel builds from this task's identifier.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "801");
            }
        }
        // Empty when the network check failed.
        return responseJson;
    }
}
