/*
 * Fetches the rooms of one home through CviAPI and posts them as a RoomListResult. getRoomList
 * starts the request for homeId and returns straight away. The callback posts code 1 on update,
 * the parsed rooms on done, or a failure message on error. Room fields and the default-room rule
 * match HomeRepository's, but here they are read from a single home object.
 */
package com.seltedor.opro9home.data;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.data.model.Room;
import com.seltedor.opro9home.ui.main.room.RoomListResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * room
 */
public class RoomRepository extends BaseRepository {

    private static volatile RoomRepository instance;

    private CviAPI api;

    private RoomRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * Later calls return the existing instance, and their argument is not stored.
     */
    public static RoomRepository getInstance(CviAPI cviAPI) {
        if (instance == null) {
            instance = new RoomRepository(cviAPI);
        }
        return instance;
    }

    // 3，获取房间列表
    public Result<RoomListResult> getRoomList(String homeId, MutableLiveData<RoomListResult> resultLiveData) {
        boolean isCalled = api._3_getRoomList(homeId, 10_000, new CviCallBack() {
            @Override
            public void onUpdate(JsonObject result) {
                // Update JSON is ignored, and only code 1 is posted.
                RoomListResult listResult = new RoomListResult(1);
                resultLiveData.postValue(listResult);
            }

            @Override
            public void onDone(JsonObject result) {
                ArrayList<Room> roomList = new ArrayList<>();
                JsonArray data = result.get("data").getAsJsonArray();
                // Only the first element of data is read, and any others are ignored. An empty
                // data array posts an empty list.
                if (data.size() == 0) {
                    resultLiveData.postValue(new RoomListResult(roomList));
                    return;
                }
                JsonObject asJsonObject = data.get(0).getAsJsonObject();
                // room_ids must be an array of room objects. If the key is missing, get returns
                // null and this line throws inside the callback, so nothing is posted.
                JsonArray roomJA = asJsonObject.get("room_ids").getAsJsonArray();

                for (int j = 0; j < roomJA.size(); j++) {
                    JsonObject roomJO = roomJA.get(j).getAsJsonObject();
                    Room room = new Room();
                    room.setRoomId(roomJO.get("room_id").getAsString());
                    room.setRoomDisplayName(roomJO.get("display_name").getAsString());
                    // room_type 0 marks the default room. For example, room_type 1 sets false.
                    room.setDefaultRoom(roomJO.get("room_type").getAsInt() == 0);
                    roomList.add(room);
                }

                // Rooms keep the order of room_ids, and an empty room_ids posts an empty list.
                RoomListResult listResult = new RoomListResult(roomList);
                resultLiveData.postValue(listResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                RoomListResult listResult = new RoomListResult(failureMessage(err, message));
                resultLiveData.postValue(listResult);
            }
        });

        // Execute(1) records only that _3_getRoomList accepted the call.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }

}
