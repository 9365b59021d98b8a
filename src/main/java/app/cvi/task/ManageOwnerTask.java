/*
 * Submits an owner change parsed from req and returns the server reply unchanged, with resultCode
 * set on each failure. Each branch returns at once rather than sharing a result variable. An
 * expired token gets one session refresh and one retry. Codes are 3 for no network, 2 for denied
 * access or a failed refresh, 1 for a timeout and -1 otherwise.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;

public class ManageOwnerTask extends CviCallbackTask {

    private final CviLogic logic;
    private final JsonObject req;

    public ManageOwnerTask(CviLogic logic, CviCallBack cviCallBack, JsonObject req) {
        super(cviCallBack);
        this.logic = logic;
        this.req = req;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!CviLogic.checkNetworkAvailable(logic)) {
            resultCode = 3;
            return "";
        }

        try {
            // params needs at least four entries, and entry 3 must be an integer string. Otherwise
            // the exception reaches the last catch, giving -1 and label "895".
            String[] params = CviLogic.parseShareAction(logic, req);
            return CviLogic.getRestApi(logic).manageOwner(params[0], params[1], params[2], Integer.valueOf(params[3]));
        } catch (AccessDeniedException e) {
            resultCode = 2;
            return CviLogic.getPermissionDeniedMessage(logic);
        } catch (TokenExpiredException e) {
            try {
                if (CviLogic.refreshSession(logic)) {
                    // The retry parses req again. Any exception here, a timeout included, gives -1
                    // and the forced-logout message, not 1.
                    String[] params = CviLogic.parseShareAction(logic, req);
                    return CviLogic.getRestApi(logic).manageOwner(params[0], params[1], params[2], Integer.valueOf(params[3]));
                } else {
                    resultCode = 2;
                    return CviLogic.getLoginExpiredMessage(logic);
                }
            } catch (Exception ex) {
                resultCode = -1;
                return CviLogic.getForcedLogoutMessage(logic);
            }
        } catch (SocketTimeoutException e) {
            resultCode = 1;
            return CviLogic.getConnectTimeoutMessage(logic);
        } catch (Exception e) {
            resultCode = -1;
            return CommonUtils.appendLogicLabel(logic, new StringBuilder(), "895");
        }
    }
}
