package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

/**
 * Sends updateUserName with the given value off the main thread. resultCode tells the listener
 * what went wrong: 3 no network, 2 access or login, 1 timeout, -1 anything else.
 */
public class UpdateUserNameTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String displayName;

    public UpdateUserNameTask(CviLogic logic, CviCallBack listener, String displayName) {
        super(listener);
        this.logic = logic;
        this.displayName = displayName;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        // When offline, no request is made and the returned string stays empty.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            this.resultCode = 3;  // 网络相关错误
        } else {
            try {
                responseJson = CviLogic.buildSuccessResponse(logic, 
                    CviLogic.getRestApi(logic).updateUserName(displayName));
            } catch (AccessDeniedException e) {
                this.resultCode = 2;  // 权限相关错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // After an expired token the query is retried once, and only if refreshSession
                    // reports a session. If the retry throws, the forced-logout message is
                    // returned.
                    if (CviLogic.refreshSession(logic)) {
                        responseJson = CviLogic.buildSuccessResponse(logic, 
                            CviLogic.getRestApi(logic).updateUserName(displayName));
                    } else {
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                this.resultCode = 1;  // 连接超时相关错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Any other exception returns appendLogicLabel's text for "688".
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "688");
            }
        }
        return responseJson;
    }
}
