/*
 * Runs three server calls in order: login, then getUser, then getConfig. Each call is made only
 * after the previous reply has no error key. The access and refresh tokens are saved to the
 * account store before getUser runs, and the user id is saved before getConfig.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import app.util.CommonUtils;

/**
 * Logs in, stores the tokens and user id, then fetches the model config. Codes are 3 for no
 * network, 1 for a timeout and -1 for any other failure.
 */
public class LoginTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String username;
    public final String password;

    public LoginTask(CviLogic logic, CviCallBack callback, String username, String password) {
        super(callback);
        this.logic = logic;
        this.username = username;
        this.password = password;
    }

    @Override
    public String doInBackground(Void... params) {
        String result;
        if (!CviLogic.checkNetworkAvailable(this.logic)) {
            this.resultCode = 3;
            result = "";
        } else {
            try {
                String response = CviLogic.getRestApi(this.logic).login(this.username, this.password, CviLogic.getBrandId(this.logic));
                // Gson returns null for a null reply, so the has check below throws and the
                // generic catch returns label 414.
                JsonObject jsonResponse = new Gson().fromJson(response, JsonObject.class);
                JsonObject jo = new JsonObject();
                // An error key in the reply makes the error text itself the result, with code -1.
                if (jsonResponse.has(CviLogic.getErrorKey(this.logic))) {
                    this.resultCode = -1;
                    result = jsonResponse.get(CviLogic.getErrorKey(this.logic)).getAsString();
                } else {
                    // A reply without either token makes get return null, so getAsString throws
                    // and the generic catch handles it.
                    String accessToken = jsonResponse.get("access_token").getAsString();
                    String refreshToken = jsonResponse.get("refresh_token").getAsString();
                    // The tokens stay stored even if a later step fails.
                    CviLogic.getAccountStore(this.logic).setAccessToken(accessToken);
                    CviLogic.getAccountStore(this.logic).setRefreshToken(refreshToken);
                    String accountInfo = CviLogic.getRestApi(this.logic).getUser();
                    JsonObject accountJson = new Gson().fromJson(accountInfo, JsonObject.class);
                    if (accountJson.has(CviLogic.getErrorKey(this.logic))) {
                        this.resultCode = -1;
                        result = accountJson.get(CviLogic.getErrorKey(this.logic)).getAsString();
                    } else {
                        String userId = accountJson.get("user_id").getAsString();
                        CviLogic.getAccountStore(this.logic).setMachineId(userId);
                        String modelConfig = CviLogic.getRestApi(this.logic).getConfig();
                        // When updateModelConfig returns false, jo stays empty, so the result is
                        // "{}" and resultCode is left unchanged.
                        if (CviLogic.updateModelConfig(this.logic, modelConfig)) {
                            // On success the result is a JSON object with status 0 and the success
                            // value as its message.
                            jo.addProperty(CviLogic.getStatusKey(this.logic), 0);
                            jo.addProperty(CviLogic.getMessageKey(this.logic), CviLogic.getSuccessValue(this.logic));
                        }
                        result = jo.toString();
                    }
                }
            } catch (SocketTimeoutException e) {
                this.resultCode = 1;
                result = CviLogic.getConnectTimeoutMessage(this.logic);
            } catch (UnknownHostException e) {
                this.resultCode = -1;
                result = CviLogic.getConnectErrorMessage(this.logic);
            } catch (Exception e) {
                this.resultCode = -1;
                result = CommonUtils.appendLogicLabel(this.logic, new StringBuilder(), "414");
            }
        }
        return result;
    }
}
