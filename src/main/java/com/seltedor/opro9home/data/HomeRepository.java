/*
 * Loads the user's homes, each with its rooms, through CviAPI and posts them as a HomeListResult.
 * getHomeList returns right after starting the request. The callback later posts code 1 on update,
 * the parsed homes on done, or a failure message on error. Each home's default flag and each
 * room's default flag come from a type field equal to 0.
 */
package com.seltedor.opro9home.data;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import app.common.data.base.BaseRepository;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.data.model.Room;
import com.seltedor.opro9home.ui.main.home.HomeListResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * home
 */
public class HomeRepository extends BaseRepository {

    private static volatile HomeRepository instance;

    private Context context;
    private CviAPI api;

    private HomeRepository(CviAPI api, Context context) {
        this.api = api;
        this.context = context;
    }

    private HomeRepository(CviAPI api) {
        this.api = api;
    }

    /**
     * The api from the first call is kept. Later calls get the same object back and their argument
     * is not stored.
     */
    public static HomeRepository getInstance(CviAPI api) {
        if (instance == null) {
            instance = new HomeRepository(api);
        }
        return instance;
    }

    public Result<HomeListResult> getHomeList(MutableLiveData<HomeListResult> resultLiveData) {
        boolean isCalled = api._3_getHomeList(10_000, new CviCallBack() {
            @Override
            public void onUpdate(JsonObject result) {
                // An update posts only code 1, and the JSON is not read.
                HomeListResult listResult = new HomeListResult(1);
                resultLiveData.postValue(listResult);
            }

            @Override
            public void onDone(JsonObject result) {
                ArrayList<Home> homeList = new ArrayList<>();
                JsonArray data = result.get("data").getAsJsonArray();

                for (int i = 0; i < data.size(); i++) {
                    JsonObject asJsonObject = data.get(i).getAsJsonObject();
                    // room_ids holds room objects rather than plain ids. If the key is missing,
                    // getAsJsonArray returns null and the chained call throws, so no result is
                    // posted.
                    JsonArray roomsJA = asJsonObject.getAsJsonArray("room_ids").getAsJsonArray();
                    // The array is sized from the reply, so a home whose room_ids is empty gets a
                    // zero-length rooms array, not null.
                    Room[] rooms = new Room[roomsJA.size()];
                    for (int j = 0; j < roomsJA.size(); j++) {
                        JsonObject roomJO = roomsJA.get(j).getAsJsonObject();
                        Room room = new Room();
                        room.setRoomId(roomJO.get("room_id").getAsString());
                        room.setRoomDisplayName(roomJO.get("display_name").getAsString());
                        // room_type 0 marks the default room, and any other value, such as 1,
                        // gives false. home_type below follows the same rule for homes.
                        room.setDefaultRoom(roomJO.get("room_type").getAsInt() == 0);
                        rooms[j] = room;
                    }

                    Home home = new Home();
                    home.setHomeId(asJsonObject.get("home_id").getAsString());
                    home.setHomeDisplayName(asJsonObject.get("display_name").getAsString());
                    home.setDefaultHome(asJsonObject.get("home_type").getAsInt() == 0);
                    home.setRooms(rooms);
                    homeList.add(home);
                }
                // Homes keep the order of the data array, and an empty data array posts an empty
                // list.
                HomeListResult listResult = new HomeListResult(homeList);
                resultLiveData.postValue(listResult);
            }

            @Override
            public void onFailed(CviError err, String message) {
                HomeListResult listResult = new HomeListResult(failureMessage(err, message));
                resultLiveData.postValue(listResult);
            }
        });

        // Execute(1) means only that _3_getHomeList accepted the call. The list arrives later
        // through resultLiveData.
        if (isCalled) {
            return new Result.Execute(1);
        } else {
            return new Result.Error(new Exception("CviApi parameter not format"));
        }
    }

}
