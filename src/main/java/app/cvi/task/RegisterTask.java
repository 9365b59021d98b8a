/*
 * Registers a new account off the main thread, sending the email, password, display name, country
 * and the brand ID from logic. The server reply is parsed as JSON. A reply that holds the error
 * key yields code -1 and that value. Any other reply yields a new status-0 success object. There
 * is no session refresh here, so the codes are 3 for no network, 1 for a timeout and -1 otherwise.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;

public class RegisterTask extends CviCallbackTask {

    private final CviLogic logic;
    private final String email;
    private final String password;
    private final String displayName;
    private final String country;

    public RegisterTask(CviLogic logic, CviCallBack cviCallBack, String email, String password, String displayName, String country) {
        super(cviCallBack);
        this.logic = logic;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
        this.country = country;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!CviLogic.checkNetworkAvailable(logic)) {
            resultCode = 3;
            return "";
        }

        try {
            String s = CviLogic.getRestApi(logic).register(email, password, displayName, country, CviLogic.getBrandId(logic));

            // A malformed reply throws here and ends in the generic -1 branch.
            JsonObject jsonObject = new Gson().fromJson(s, JsonObject.class);
            JsonObject result = new JsonObject();
            if (jsonObject.has(CviLogic.getErrorKey(logic))) {
                resultCode = -1;
                // Only the error value itself is returned, not the whole reply.
                return jsonObject.get(CviLogic.getErrorKey(logic)).getAsString();
            } else {
                // The server's own body is dropped, and the caller gets only status 0 and the
                // success value.
                result.addProperty(CviLogic.getStatusKey(logic), 0);
                result.addProperty(CviLogic.getMessageKey(logic), CviLogic.getSuccessValue(logic));
                return result.toString();
            }
        } catch (SocketTimeoutException e) {
            resultCode = 1;
            return CviLogic.getConnectTimeoutMessage(logic);
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = -1;
            // Fallback body for unexpected exceptions, built with label "334" after the stack
            // trace is printed.
            return CommonUtils.appendLogicLabel(logic, new StringBuilder(), "334");
        }
    }
}
