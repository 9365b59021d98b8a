/*
 * Fetches the device list of a whole home or of one room through CviAPI and turns the JSON reply
 * into BindingDevice objects, posted as a BindingDeviceResult. Both methods start the request and
 * return at once. The CviCallBack then posts an in-progress state on update, the parsed list on
 * done, or a failure message on error. The singleton keeps the CviAPI handed to the first
 * getInstance call. The two methods differ only in the second argument passed to _3_getDeviceList.
 */
package com.seltedor.opro9home.data;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.ui.main.home.BindingDeviceResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class DeviceRepository extends BaseRepository {

    private static volatile DeviceRepository instance;

    private CviAPI api;

    private DeviceRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * Later calls return the existing instance and do not use their argument.
     */
    public static DeviceRepository getInstance(CviAPI cviAPI) {
        if (instance == null) {
            instance = new DeviceRepository(cviAPI);
        }
        return instance;
    }

    public Result<BindingDeviceResult> homeDeviceList(String homeId,
                                                      MutableLiveData<BindingDeviceResult> liveData) {
        // Passes an empty string in the room position and 10000 as the third argument. Otherwise
        // it is identical to roomDeviceList.
        boolean isCalled = api._3_getDeviceList(homeId, "", 10000, new CviCallBack() {
            @Override
            public void onDone(JsonObject result) {
                ArrayList<BindingDevice> devices = new ArrayList<>();
                // onDone expects a "data" array of objects. If the key is missing, get returns
                // null and this line throws inside the callback, so nothing is posted.
                JsonArray data = result.get("data").getAsJsonArray();
                for (int i = 0; i < data.size(); i++) {
                    JsonObject asJsonObject = data.get(i).getAsJsonObject();
                    BindingDevice device = new BindingDevice();
                    // Each element must carry device_id, display_name, serial, product_model_id
                    // and online. serial is stored as the MAC address and product_model_id as the
                    // model.
                    device.setDeviceID(asJsonObject.get("device_id").getAsString());
                    device.setDisplayName(asJsonObject.get("display_name").getAsString());
                    device.setMacAddress(asJsonObject.get("serial").getAsString());
                    device.setModel(asJsonObject.get("product_model_id").getAsString());
                    device.setOnline(asJsonObject.get("online").getAsBoolean());
                    devices.add(device);
                }
                // An empty data array still posts a result, holding an empty list. Devices keep
                // the order of the data array.
                BindingDeviceResult deviceResult = new BindingDeviceResult(devices);
                liveData.postValue(deviceResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                BindingDeviceResult deviceResult = new BindingDeviceResult(failureMessage(err, message));
                liveData.postValue(deviceResult);
            }

            @Override
            public void onUpdate(JsonObject result) {
                // An update carries no device data. The state is built from code 1 alone and the
                // JSON is dropped.
                BindingDeviceResult deviceResult = new BindingDeviceResult(1);
                liveData.postValue(deviceResult);
            }
        });

        // Execute(1) records only that the request went out. The outcome arrives later through
        // liveData.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }

    public Result<BindingDeviceResult> roomDeviceList(String homeId, String roomId,
                                                      MutableLiveData<BindingDeviceResult> liveData) {
        // Same request as homeDeviceList but with roomId in the second position. The parsing below
        // is a copy of the one above, so a change to the reply fields must be made in both places.
        boolean isCalled = api._3_getDeviceList(homeId, roomId, 10000, new CviCallBack() {
            @Override
            public void onDone(JsonObject result) {
                ArrayList<BindingDevice> devices = new ArrayList<>();
                JsonArray data = result.get("data").getAsJsonArray();
                for (int i = 0; i < data.size(); i++) {
                    JsonObject asJsonObject = data.get(i).getAsJsonObject();
                    BindingDevice device = new BindingDevice();
                    device.setDeviceID(asJsonObject.get("device_id").getAsString());
                    device.setDisplayName(asJsonObject.get("display_name").getAsString());
                    device.setMacAddress(asJsonObject.get("serial").getAsString());
                    device.setModel(asJsonObject.get("product_model_id").getAsString());
                    device.setOnline(asJsonObject.get("online").getAsBoolean());
                    devices.add(device);
                }
                BindingDeviceResult deviceResult = new BindingDeviceResult(devices);
                liveData.postValue(deviceResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                BindingDeviceResult deviceResult = new BindingDeviceResult(failureMessage(err, message));
                liveData.postValue(deviceResult);
            }

            @Override
            public void onUpdate(JsonObject result) {
                BindingDeviceResult deviceResult = new BindingDeviceResult(1);
                liveData.postValue(deviceResult);
            }
        });

        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }

}
