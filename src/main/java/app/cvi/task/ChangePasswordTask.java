/*
 * Changes the account password in the background and returns the server reply. On an access-denied
 * error it sets resultCode to 2. On an expired token it refreshes the session and retries the call
 * exactly once, setting code 2 if the refresh returns false. Any error thrown during that retry,
 * or any other failure, gives -1.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import app.util.CommonUtils;

public class ChangePasswordTask extends CviCallbackTask {

    public final CviLogic logic;
    public final String oldPassword;
    public final String newPassword;

    public ChangePasswordTask(CviLogic logic, CviCallBack callback, String oldPassword, String newPassword) {
        super(callback);
        this.logic = logic;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public String doInBackground(Void... params) {
        String result;
        String retryResult;
        if (!CviLogic.checkNetworkAvailable(this.logic)) {
            this.resultCode = 3;
            result = "";
        } else {
            try {
                result = CviLogic.getRestApi(this.logic).changePassword(this.oldPassword, this.newPassword);
            } catch (AccessDeniedException e) {
                this.resultCode = 2;
                result = CviLogic.getPermissionDeniedMessage(this.logic);
            } catch (TokenExpiredException e) {
                // The retry is inside its own try, so an error from the second call never reaches
                // the outer catches and nothing is retried twice.
                try {
                    if (CviLogic.refreshSession(this.logic)) {
                        retryResult = CviLogic.getRestApi(this.logic).changePassword(this.oldPassword, this.newPassword);
                    } else {
                        this.resultCode = 2;
                        retryResult = CviLogic.getLoginExpiredMessage(this.logic);
                    }
                    result = retryResult;
                } catch (Exception retryError) {
                    this.resultCode = -1;
                    result = CviLogic.getForcedLogoutMessage(this.logic);
                }
            } catch (Exception e) {
                this.resultCode = -1;
                // The label 573 after the unknown-error message marks this catch.
                result = CommonUtils.appendLogicLabel(this.logic, new StringBuilder(), "573");
            }
        }
        return result;
    }
}
