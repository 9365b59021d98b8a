/*
 * Holds the main screen's shared state: LiveData channels for the home, room and device lists and
 * for toolbar state, plus plain fields for the focused, edited and controlled home, room and
 * device and the user's account and name. Each of the four update methods passes its LiveData to a
 * repository and then posts a list itself, chosen by the kind of Result returned. Cached data is
 * posted as is, an Execute or Error result posts an empty list, and Success posts nothing here.
 * The home and room focus setters also write through to SavedData, and fragments that share this
 * view model read and write these fields between screens.
 */
package com.seltedor.opro9home.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.opro9home.data.DeviceRepository;
import com.seltedor.opro9home.data.HomeRepository;
import com.seltedor.opro9home.data.Result;
import com.seltedor.opro9home.data.RoomRepository;
import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.data.model.Room;
import com.seltedor.opro9home.mvc.SavedData;
import com.seltedor.opro9home.ui.main.home.BindingDeviceResult;
import com.seltedor.opro9home.ui.main.home.HomeListResult;
import com.seltedor.opro9home.ui.main.room.RoomListResult;

import java.util.ArrayList;

public class MainViewModel extends ViewModel {

    /**
     * Each LiveData is created once and handed out by its getter as a MutableLiveData, so callers
     * can both observe it and set it; EditHomeFragment sets the toolbar one this way.
     */
    private MutableLiveData<HomeListResult> homeListResultMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RoomListResult> roomListResultMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<BindingDeviceResult> deviceListResultMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<ToolBarState> toolBarStateMutableLiveData = new MutableLiveData<>();

    /**
     * The setters write focus home and focus room through to SavedData, while focus device is kept
     * only in memory.
     */
    private Home focusHome;
    private Room focusRoom;
    private BindingDevice focusDevice;

    private String userAccount;
    private String userName;

    private Home editHome;
    private Room editRoom;
    private BindingDevice editDevice;

    private BindingDevice controlDevice;
    private String finishMQTT;

    private String deviceInTargetRoomId;

    private HomeRepository homeRepository;
    private RoomRepository roomRepository;
    private DeviceRepository deviceRepository;

    public MainViewModel(HomeRepository homeRepository, RoomRepository roomRepository, DeviceRepository deviceRepository) {
        this.homeRepository = homeRepository;
        this.roomRepository = roomRepository;
        this.deviceRepository = deviceRepository;
    }

    public BindingDevice getControlDevice() {
        return controlDevice;
    }

    public String getDeviceInTargetRoomId() {
        return deviceInTargetRoomId;
    }

    public MutableLiveData<BindingDeviceResult> getDeviceListResultMutableLiveData() {
        return deviceListResultMutableLiveData;
    }

    public BindingDevice getEditDevice() {
        return editDevice;
    }

    public Home getEditHome() {
        return editHome;
    }

    public Room getEditRoom() {
        return editRoom;
    }

    public String getFinishMQTT() {
        return finishMQTT;
    }

    public BindingDevice getForcusDevice() {
        return focusDevice;
    }

    public Home getForcusHome() {
        return focusHome;
    }

    public Room getForcusRoom() {
        return focusRoom;
    }

    public MutableLiveData<HomeListResult> getHomeListResultMutableLiveData() {
        return homeListResultMutableLiveData;
    }

    public MutableLiveData<RoomListResult> getRoomListResultMutableLiveData() {
        return roomListResultMutableLiveData;
    }

    public MutableLiveData<ToolBarState> getToolBarStateMutableLiveData() {
        return toolBarStateMutableLiveData;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserName() {
        return userName;
    }

    public void setControlDevice(BindingDevice controlDevice) {
        this.controlDevice = controlDevice;
    }

    public void setDeviceInTargetRoomId(String deviceInTargetRoomId) {
        this.deviceInTargetRoomId = deviceInTargetRoomId;
    }

    public void setEditDevice(BindingDevice editDevice) {
        this.editDevice = editDevice;
    }

    public void setEditHome(Home editHome) {
        this.editHome = editHome;
    }

    public void setEditRoom(Room editRoom) {
        this.editRoom = editRoom;
    }

    public void setFinishMQTT(String finishMQTT) {
        this.finishMQTT = finishMQTT;
    }

    public void setForcusDevice(BindingDevice focusDevice) {
        this.focusDevice = focusDevice;
    }

    /**
     * Also stores the home as the phone default; EditHomeFragment passes null here after deleting
     * a home, so null reaches SavedData as well.
     */
    public void setForcusHome(Home home) {
        focusHome = home;
        SavedData.setPhoneDefaultHome(home);
    }

    public void setForcusRoom(Room room) {
        focusRoom = room;
        SavedData.setPhoneDefaultRoom(room);
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Gives the repository the device LiveData along with the home id. Cache posts the cached
     * list; Execute and Error post an empty list, so observers get an empty list rather than
     * keeping the previous one; Success posts nothing from here. setValue must run on the main
     * thread, so this method must be called from it.
     */
    public void updateHomeDeviceList(final String homeId) {
        ArrayList<BindingDevice> bindingDeviceArrayList = new ArrayList<>();

        Result result;
        result = deviceRepository.homeDeviceList(homeId, deviceListResultMutableLiveData);

        if (result instanceof Result.Success) {
        } else if (result instanceof Result.Cache) {
            // The cached data must be an ArrayList or this cast throws ClassCastException; the
            // element type is not checked at runtime.
            ArrayList<BindingDevice> bindingDeviceList = (ArrayList<BindingDevice>) ((Result.Cache) result).getData();
            deviceListResultMutableLiveData.setValue(new BindingDeviceResult(bindingDeviceList));
        } else if (result instanceof Result.Execute) {
            // Execute and Error post the same kind of empty list, so an observer can't tell them
            // apart from the posted value.
            deviceListResultMutableLiveData.setValue(new BindingDeviceResult(bindingDeviceArrayList));
        } else if (result instanceof Result.Error) {
            deviceListResultMutableLiveData.setValue(new BindingDeviceResult(bindingDeviceArrayList));
        }
    }


    /**
     * Follows the same pattern as updateHomeDeviceList, but for the home list, which needs no id;
     * observers receive a HomeListResult wrapping either the cached list or an empty one.
     */
    public void updateHomeList() {
        ArrayList<Home> home_list = new ArrayList<>();

        Result result;
        result = homeRepository.getHomeList(homeListResultMutableLiveData);

        if (result instanceof Result.Success) {
        } else if (result instanceof Result.Cache) {
            ArrayList<Home> result_homes = (ArrayList<Home>) ((Result.Cache) result).getData();
            homeListResultMutableLiveData.setValue(new HomeListResult(result_homes));
        } else if (result instanceof Result.Execute) {
            homeListResultMutableLiveData.setValue(new HomeListResult(home_list));
        } else if (result instanceof Result.Error) {
            homeListResultMutableLiveData.setValue(new HomeListResult(home_list));
        }
    }


    /**
     * Works like updateHomeDeviceList but is scoped to one room of one home. It posts to the same
     * device LiveData, so room and home device lists overwrite each other for its observers.
     */
    public void updateRoomDeviceList(final String homeId, final String roomId) {
        ArrayList<BindingDevice> room_device_list = new ArrayList<>();

        Result result;
        result = deviceRepository.roomDeviceList(homeId, roomId, deviceListResultMutableLiveData);

        // instanceof is false for null, so a null Result, or one of any other kind, posts nothing.
        if (result instanceof Result.Success) {
        } else if (result instanceof Result.Cache) {
            ArrayList<BindingDevice> device_list = (ArrayList<BindingDevice>) ((Result.Cache) result).getData();
            deviceListResultMutableLiveData.setValue(new BindingDeviceResult(device_list));
        } else if (result instanceof Result.Execute) {
            deviceListResultMutableLiveData.setValue(new BindingDeviceResult(room_device_list));
        } else if (result instanceof Result.Error) {
            deviceListResultMutableLiveData.setValue(new BindingDeviceResult(room_device_list));
        }

    }


    /**
     * Loads the rooms of one home into the room LiveData by the same Cache, Execute and Error
     * rules; Success again posts nothing here.
     */
    public void updateRoomList(final String homeId) {
        ArrayList<Room> roomArrayList = new ArrayList<>();

        Result result;
        result = roomRepository.getRoomList(homeId, roomListResultMutableLiveData);

        if (result instanceof Result.Success) {
        } else if (result instanceof Result.Cache) {
            ArrayList<Room> roomList = (ArrayList<Room>) ((Result.Cache) result).getData();
            roomListResultMutableLiveData.setValue(new RoomListResult(roomList));
        } else if (result instanceof Result.Execute) {
            roomListResultMutableLiveData.setValue(new RoomListResult(roomArrayList));
        } else if (result instanceof Result.Error) {
            roomListResultMutableLiveData.setValue(new RoomListResult(roomArrayList));
        }

    }
}
