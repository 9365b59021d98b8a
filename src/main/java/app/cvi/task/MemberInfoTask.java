/*
 * Fetches the user's account and returns what buildAccountInfo makes of it. It uses the same error
 * handling as the password change: access denied gives 2, and an expired token leads to one
 * session refresh and one retry. A timeout on the first call gives 1, and anything else gives -1
 * with label 621.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

public class MemberInfoTask extends CviCallbackTask {
    public final CviLogic logic;

    public MemberInfoTask(CviLogic logic, CviCallBack callback) {
        super(callback);
        this.logic = logic;
    }


    @Override
    public String doInBackground(Void... params) {
        String result;
        String accountInfo;
        if (!CviLogic.checkNetworkAvailable(this.logic)) {
            this.resultCode = 3;
            result = "";
        } else {
            try {
                // accountInfo holds the raw server reply here. The error branches below overwrite
                // it with the same text as result.
                accountInfo = CviLogic.getRestApi(this.logic).getUser();
                result = CviLogic.buildAccountInfo(this.logic, accountInfo);
            } catch (AccessDeniedException e) {
                this.resultCode = 2;
                accountInfo = CviLogic.getPermissionDeniedMessage(this.logic);
                result = accountInfo;
            } catch (TokenExpiredException e) {
                // A timeout during the retry is caught by this inner catch, not by the
                // SocketTimeoutException catch below. It then yields -1 and a forced-logout
                // message instead of code 1.
                try {
                    if (CviLogic.refreshSession(this.logic)) {
                        accountInfo = CviLogic.getRestApi(this.logic).getUser();
                        result = CviLogic.buildAccountInfo(this.logic, accountInfo);
                    } else {
                        this.resultCode = 2;
                        accountInfo = CviLogic.getLoginExpiredMessage(this.logic);
                        result = accountInfo;
                    }
                } catch (Exception retryError) {
                    this.resultCode = -1;
                    accountInfo = CviLogic.getForcedLogoutMessage(this.logic);
                    result = accountInfo;
                }
            } catch (SocketTimeoutException e) {
                this.resultCode = 1;
                accountInfo = CviLogic.getConnectTimeoutMessage(this.logic);
                result = accountInfo;
            } catch (Exception e) {
                this.resultCode = -1;
                result = CommonUtils.appendLogicLabel(this.logic, new StringBuilder(), "621");
            }
        }
        return result;
    }
}
