/*
 * Runs member login and password reset through CviAPI, posting each reply into a LiveData supplied
 * by the caller. Each method returns as soon as the request is handed to CviAPI, with Execute(1)
 * if accepted or an Error otherwise. A LoginResult or ForgotResult arrives later from the
 * callback. Unlike most repositories here, updates are passed the full JSON rather than a code.
 */
package com.seltedor.opro9home.data;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.data.model.LoginUser;
import com.seltedor.opro9home.ui.login.ForgotResult;
import com.seltedor.opro9home.ui.login.LoginResult;
import com.google.gson.JsonObject;

/**
 * login
 */
public class LoginRepository extends BaseRepository {

    private static volatile LoginRepository instance;

    private CviAPI api;

    private LoginRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * The api of the first call is kept in the static instance. Later calls do not replace it.
     */
    public static LoginRepository getInstance(CviAPI api) {
        if (instance == null) {
            instance = new LoginRepository(api);
        }
        return instance;
    }

    public Result<LoginUser> login(String username, String password, MutableLiveData<LoginResult> resultLiveData) {
        boolean isCalled = api._1_memberLogin(username, password, new CviCallBack() {
            @Override
            public void onDone(JsonObject result) {
                // onDone and onUpdate build a LoginResult from the JSON in the same way, so both
                // post the same kind of value.
                LoginResult loginResult = new LoginResult(result);
                resultLiveData.postValue(loginResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                // Failures pass only the message text. The CviError is dropped here, unlike
                // repositories that use failureMessage.
                LoginResult loginResult = new LoginResult(message);
                resultLiveData.postValue(loginResult);
            }

            @Override
            public void onUpdate(JsonObject result) {
                LoginResult loginResult = new LoginResult(result);
                resultLiveData.postValue(loginResult);
            }
        });
        // A false isCalled means _1_memberLogin did not take the request. The caller gets an Error
        // with a fixed message, and no login result is produced by this method.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }


    /**
     * Takes only the user name and posts the reply as a ForgotResult. The return type matches
     * login's even though no LoginUser is involved.
     */
    public Result<LoginUser> forgotPassword(String userName, MutableLiveData<ForgotResult> liveData) {
        boolean isCalled = api._1_forgotPassword(userName, new CviCallBack() {
            @Override
            public void onDone(JsonObject result) {
                ForgotResult forgotResult = new ForgotResult(result);
                liveData.postValue(forgotResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                // As in login, only the message text reaches ForgotResult, and the CviError is not
                // used.
                ForgotResult forgotResult = new ForgotResult(message);
                liveData.postValue(forgotResult);
            }

            @Override
            public void onUpdate(JsonObject result) {
                // Update JSON is passed through whole, the same as on done.
                ForgotResult forgotResult = new ForgotResult(result);
                liveData.postValue(forgotResult);
            }
        });
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }
}
