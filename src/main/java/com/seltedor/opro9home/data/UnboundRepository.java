/*
 * Requests the home list through CviAPI and posts the raw reply as a HomeListResult, even though
 * the method is called scanDevice. scanDevice calls _3_getHomeList with 3_000 as its first
 * argument, where HomeRepository passes 10_000, and returns at once. The callback posts code 1 on
 * update, the unparsed JSON on done, or a failure message on error.
 */
package com.seltedor.opro9home.data;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.ui.main.home.HomeListResult;
import com.google.gson.JsonObject;

public class UnboundRepository extends BaseRepository {

    private static volatile UnboundRepository instance;

    private CviAPI api;

    private UnboundRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * Keeps the first cviAPI, and later arguments are not stored.
     */
    public static UnboundRepository getInstance(CviAPI cviAPI) {
        if (instance == null) {
            instance = new UnboundRepository(cviAPI);
        }
        return instance;
    }

    public Result<HomeListResult> scanDevice(MutableLiveData<HomeListResult> liveData) {
        boolean isCalled = api._3_getHomeList(3_000, new CviCallBack() {
            @Override
            public void onUpdate(JsonObject result) {
                HomeListResult listResult = new HomeListResult(1);
                liveData.postValue(listResult);
            }

            @Override
            public void onDone(JsonObject result) {
                // Unlike HomeRepository, the JSON goes to HomeListResult as it is, with no homes
                // or rooms parsed out.
                HomeListResult listResult = new HomeListResult(result);
                liveData.postValue(listResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                HomeListResult listResult = new HomeListResult(failureMessage(err, message));
                liveData.postValue(listResult);
            }
        });

        // Execute(1) means only that the request was accepted by _3_getHomeList.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }


}
