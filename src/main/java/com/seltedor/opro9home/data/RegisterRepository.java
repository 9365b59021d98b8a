/*
 * Registers a new member through CviAPI and reports the reply into a LiveData supplied by the
 * caller as a RegisterResult. register hands the four fields to _1_memberRegister and returns at
 * once, with Execute(1) when the call was accepted or an Error otherwise. The callback later posts
 * the reply JSON on done, code 1 on update, or a failure message on error.
 */
package com.seltedor.opro9home.data;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.data.model.RegisterUser;
import com.seltedor.opro9home.ui.register.RegisterResult;
import com.google.gson.JsonObject;

public class RegisterRepository extends BaseRepository {

    private static volatile RegisterRepository instance;

    private CviAPI api;

    private RegisterRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * Only the first cviAPI is stored. Later calls return the same instance.
     */
    public static RegisterRepository getInstance(CviAPI cviAPI) {
        if (instance == null) {
            instance = new RegisterRepository(cviAPI);
        }
        return instance;
    }


    public Result<RegisterUser> register(String userName,
                                         String account,
                                         String password,
                                         String country,
                                         MutableLiveData<RegisterResult> liveData) {

        // userName, account, password and country are forwarded in the order they are received.
        boolean isCalled = api._1_memberRegister(userName, account, password, country,
                new CviCallBack() {
                    @Override
                    public void onDone(JsonObject result) {
                        RegisterResult registerResult = new RegisterResult(result);
                        liveData.postValue(registerResult);
                    }

                    @Override
                    public void onFailed(CviError err, String message) {
                        // Failures go through failureMessage with both the error and the message,
                        // unlike LoginRepository.
                        RegisterResult registerResult = new RegisterResult(failureMessage(err, message));
                        liveData.postValue(registerResult);
                    }

                    @Override
                    public void onUpdate(JsonObject result) {
                        // Update JSON is dropped, and only code 1 is posted.
                        RegisterResult registerResult = new RegisterResult(1);
                        liveData.postValue(registerResult);
                    }
                });

        // A false result from _1_memberRegister becomes an Error wrapping a fixed message.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }

}
