/*
 * Sends a device's home and Wi-Fi settings through CviAPI and reports progress into a LiveData
 * supplied by the caller. One shared instance is created on the first getInstance call.
 * setHomeWifi starts the request and returns at once, and the callback later posts a
 * SetHomeWifiState on update, done or failure. The returned Result says only whether CviAPI
 * accepted the call, not whether the device took the settings.
 */
package com.seltedor.opro9home.data;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.ui.binding.SetHomeWifiState;
import com.google.gson.JsonObject;

public class BindingRepository extends BaseRepository {

    private static volatile BindingRepository instance;

    private CviAPI api;

    private BindingRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * The first call fixes the CviAPI. Later calls return the same instance and do not use their
     * argument.
     */
    public static BindingRepository getInstance(CviAPI cviAPI) {
        if (instance == null) {
            instance = new BindingRepository(cviAPI);
        }
        return instance;
    }

    public Result<SetHomeWifiState> setHomeWifi(String deviceId, String homeId,
                                                String ssid, String password,
                                                MutableLiveData<SetHomeWifiState> liveData) {
        // Arguments go to _2_setDeviceHome in the order homeId, ssid, deviceId, password, which
        // differs from this method's parameter order.
        boolean isCalled = api._2_setDeviceHome(homeId, ssid, deviceId, password, new CviCallBack() {
            @Override
            public void onDone(JsonObject result) {
                SetHomeWifiState state = new SetHomeWifiState(result);
                liveData.postValue(state);
            }

            @Override
            public void onFailed(CviError err, String message) {
                SetHomeWifiState state = new SetHomeWifiState(failureMessage(err, message));
                liveData.postValue(state);
            }

            @Override
            public void onUpdate(JsonObject result) {
                SetHomeWifiState state = new SetHomeWifiState(1);
                liveData.postValue(state);
            }
        });
        // Execute(1) marks a request in flight, and Result.toString reads its start time.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }

}
