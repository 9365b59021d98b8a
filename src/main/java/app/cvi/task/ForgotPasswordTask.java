/*
 * Runs the password-reset request for one address on a background task and reports a result string
 * plus a resultCode. The network is checked first: with none, nothing is sent, the code is 3 and
 * the result is empty. A parsed reply either carries the error key, whose value is passed through,
 * or yields a new status-0 object. Transport failures get the connect-timeout message and their
 * own codes.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Sends forgetPassword for the given address. On success the result is a JSON object with status 0
 * and the success message.
 */
public class ForgotPasswordTask extends CviCallbackTask {
    public final String email;
    public final CviLogic logic;

    public ForgotPasswordTask(CviLogic logic, CviCallBack callback, String email) {
        super(callback);
        this.logic = logic;
        this.email = email;
    }

    @Override
    public String doInBackground(Void... params) {
        String result;
        if (!CviLogic.checkNetworkAvailable(this.logic)) {
            this.resultCode = 3;
            result = "";
        } else {
            try {
                // The brand id read from logic goes with the address. A single attempt is made,
                // with no session refresh or retry.
                String response = CviLogic.getRestApi(this.logic).forgetPassword(this.email, CviLogic.getBrandId(this.logic));
                JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                JsonObject jo = new JsonObject();
                // An error key in the response makes its value the result, with code -1.
                if (jsonObject.has(CviLogic.getErrorKey(this.logic))) {
                    this.resultCode = -1;
                    result = jsonObject.get(CviLogic.getErrorKey(this.logic)).getAsString();
                } else {
                    jo.addProperty(CviLogic.getStatusKey(this.logic), 0);
                    jo.addProperty(CviLogic.getMessageKey(this.logic), CviLogic.getSuccessValue(this.logic));
                    result = jo.toString();
                }
            } catch (ApiException | IOException e) {
                // Both exception kinds share one message, so only resultCode tells them apart: -2
                // for an ApiException, 1 for an IOException such as a timeout.
                if (e instanceof ApiException) {
                    this.resultCode = -2;
                } else {
                    this.resultCode = 1;
                }
                result = CviLogic.getConnectTimeoutMessage(this.logic);
            }
        }
        return result;
    }
}
