/*
 * Wraps one CviAPI object behind static methods. Each method builds a request, often a JsonObject
 * body with an "action" key or a small target-status object, and passes it to the matching cviApi
 * call. Most requests carry a callback from eventCallBack, which posts a CallbackEvent tagged with
 * the method's title on the default EventBus, so results reach subscribers rather than the caller.
 * getInstance must run before any other method, because it is the only place cviApi gets set.
 * Every cviApi call here that takes a timeout gets the shared value 6000.
 */
package com.seltedor.opro9home.mvc;

import android.os.Build;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class API {
    /**
     * Holds the singleton; volatile so that other threads see it once it has been written.
     */
    private static volatile API instance;
    /**
     * Static, so every static method reads it. It stays null until getInstance builds the
     * instance, and until then those methods throw NullPointerException.
     */
    private static CviAPI cviApi;
    /**
     * Passed to each cviApi call that takes a timeout; the device-control calls take none.
     */
    private static int timeout = 6000;

    private API(CviAPI api) {
        cviApi = api;
    }

    /**
     * Returns the broker status straight from cviApi, with no callback or event.
     */
    public static boolean Check_MQTT() {
        return cviApi._3_isBrokerConnected();
    }

    public static void Device_bindingDevice(BonjourDevice device, String pinCode) {
        cviApi._3_bindingDevice(device, pinCode, timeout, eventCallBack("Device_bindingDevice"));
    }

    public static boolean Device_deviceEnterNetWork(String homeId, String ssid, String password, String pinCode) {
        // From Android 10 (API level Q) on, the device-LAN variant is used, and it receives no
        // password; older releases send the password too. Either way the boolean from cviApi is
        // returned, and the outcome also arrives as a Device_deviceEnterNetWork event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return cviApi._2_setDeviceHome_InDeviceLAN(homeId, ssid, pinCode, eventCallBack("Device_deviceEnterNetWork"));
        } else {
            return cviApi._2_setDeviceHome(homeId, ssid, password, pinCode, eventCallBack("Device_deviceEnterNetWork"));
        }
    }

    /**
     * Edit and move both go through _3_setDevice and differ only in the "action" value: edit
     * carries "display_name" and move carries "target_room_id".
     */
    public static void Device_editDeviceName(String deviceId, String displayName) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "edit");
        body.addProperty("device_id", deviceId);
        body.addProperty("display_name", displayName);
        cviApi._3_setDevice(body, timeout, eventCallBack("Device_editDeviceName"));
    }

    public static void Device_getDeviceInfo(String deviceId) {
        cviApi._3_getDeviceDetail(deviceId, timeout, eventCallBack("Device_getDeviceInfo"));
    }

    public static void Device_homeScanDevice() {
        cviApi._2_homeScanDevice(timeout, eventCallBack("Device_homeScanDevice"));
    }

    public static void Device_moveDevice(String deviceId, String newRoomId) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "move");
        body.addProperty("device_id", deviceId);
        body.addProperty("target_room_id", newRoomId);
        cviApi._3_setDevice(body, timeout, eventCallBack("Device_moveDevice"));
    }

    public static void Device_unbindingDevice(String deviceId) {
        // Only the ID is set on a fresh BindingDevice; no stored device object is looked up.
        BindingDevice device = new BindingDevice();
        device.setDeviceID(deviceId);
        cviApi._3_unBindingDevice(device, timeout, eventCallBack("Device_unbindingDevice"));
    }

    /**
     * Create, delete and edit all share _3_setHome. Create needs only a name and delete only the
     * home ID.
     */
    public static void Home_addNewHome(String displayName) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "create");
        body.addProperty("display_name", displayName);
        cviApi._3_setHome(body, timeout, eventCallBack("Home_addNewHome"));
    }

    public static void Home_deleteHome(String homeId) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "delete");
        body.addProperty("home_id", homeId);
        cviApi._3_setHome(body, timeout, eventCallBack("Home_deleteHome"));
    }

    public static void Home_editHome(String homeId, String displayName, boolean isDefaultHome) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "edit");
        body.addProperty("home_id", homeId);
        // The default home is sent as home_type 0 and any other home as 1, matching room_type in
        // Room_editRoom.
        body.addProperty("home_type", isDefaultHome ? 0 : 1);
        body.addProperty("display_name", displayName);
        cviApi._3_setHome(body, timeout, eventCallBack("Home_editHome"));
    }

    /**
     * Makes the same cviApi call as MQTT_getHomeDeviceList, and Home_getHomeList matches
     * MQTT_getHomeList. Only the event title differs, so subscribers can tell which caller asked.
     */
    public static void Home_getHomeDeviceList(String homeId) {
        cviApi._3_getDeviceList(homeId, timeout, eventCallBack("Home_getHomeDeviceList"));
    }

    public static void Home_getHomeList() {
        cviApi._3_getHomeList(timeout, eventCallBack("Home_getHomeList"));
    }

    /**
     * Each MQTT_ control method sends a small target-status object through _3_controlDevice
     * without a timeout. The reply arrives as an event under the method's title.
     */
    public static void MQTT_active(BindingDevice device/*目标设备*/, boolean active) {
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("active", active);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_active"));
    }

    public static void MQTT_auto(BindingDevice device/*目标设备*/, int auto) {
        // Only 0 or 1 is sent; any other value returns without a request or an event.
        if (auto < 0 || auto > 1) return;// allowed range of values
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("auto", auto);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_auto"));
    }

    public static void MQTT_breath(BindingDevice device/*目标设备*/, boolean isAutoBreath) {
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("breath", isAutoBreath);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_breath"));
    }

    public static void MQTT_brightness(BindingDevice device, int brightness) {
        JsonObject targetStatus = new JsonObject();
        // A value of 0 or more also switches power on. For example, 40 sends {power:true,
        // brightness:40}, while -1 sends only {brightness:-1}.
        if (brightness >= 0) targetStatus.addProperty("power", true);
        targetStatus.addProperty("brightness", brightness);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_brightness"));
    }

    public static void MQTT_fan_speed(BindingDevice device/*目标设备*/, int fan_speed) {
        // Inputs map to levels 1→33, 2→66 and 3→99. Inputs 0 and 4 match no case and keep level 0,
        // and values outside 0–4 send nothing.
        if (fan_speed < 0 || fan_speed > 4) return;// allowed range of values
        int level = 0;//off
        switch (fan_speed) {
            case 1://low
                level = 33;
                break;
            case 2://middle
                level = 66;
                break;
            case 3://high
                level = 99;
                break;
        }
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("fan_speed", level);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_fan_speed"));
    }

    public static void MQTT_getHomeDeviceList(String homeId) {
        cviApi._3_getDeviceList(homeId, timeout, eventCallBack("MQTT_getHomeDeviceList"));
    }

    public static void MQTT_getHomeList() {
        cviApi._3_getHomeList(timeout, eventCallBack("MQTT_getHomeList"));
    }

    public static void MQTT_light_indicator(BindingDevice device/*目标设备*/, boolean isIndicatorActive) {
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("power_indicator", isIndicatorActive);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_light_indicator"));
    }

    /**
     * @param device 目标设备
     * @param on     开关
     */
    public static void MQTT_on(BindingDevice device/*目标设备*/, boolean on) {
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("on", on);
        // Reports under the title MQTT_power, so its events carry the same title as those from
        // MQTT_power.
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_power"));
    }

    /**
     * @param device 目标设备
     * @param power  开关
     */
    public static void MQTT_power(BindingDevice device/*目标设备*/, boolean power) {
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("power", power);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_power"));
    }

    public static void MQTT_reflashHomeBroker(ArrayList<BindingDevice> devices) {
        cviApi._3_reflashHomeBroker(devices, eventCallBack("MQTT_reflashHomeBroker"));
    }

    /**
     * No callback is passed to either overload, so these requests post no CallbackEvent from this
     * class.
     */
    public static void MQTT_requestDeviceStatus(BindingDevice device) {
        cviApi._3_requestDeviceStatus(device);
    }

    public static void MQTT_requestDeviceStatus(ArrayList<BindingDevice> devices) {
        cviApi._3_requestDeviceStatus(devices);
    }

    /**
     * 设置白光亮度
     *
     * @param cviBindingDevice
     * @param brightness       0 关亮度，1 低亮度，2 高亮度
     */
    public static void MQTT_white_brightness(BindingDevice cviBindingDevice, int brightness) {
        // Accepts 0–3, but only 1 and 2 have cases: 1 gives 50, 2 gives 100, and 0 and 3 give 0.
        // Anything else returns without sending.
        if (brightness < 0 || brightness > 3) return;// allowed range of values
        int brightnessValue = 0;
        switch (brightness) {
            case 1://light
                brightnessValue = 50;
                break;
            case 2://high
                brightnessValue = 100;
                break;
        }
        JsonObject targetStatus = new JsonObject();
        // Power follows the mapped value, so input 0 sends {power:false, brightness:0} and input 2
        // sends {power:true, brightness:100}.
        targetStatus.addProperty("power", brightnessValue != 0);
        targetStatus.addProperty("brightness", brightnessValue);
        cviApi._3_controlDevice(cviBindingDevice, targetStatus, eventCallBack("MQTT_white_brightness"));
    }

    /**
     * 设置定时时间
     *
     * @param device
     * @param timer
     */
    public static void MQTT_timer(BindingDevice device/*目标设备*/, int timer) {
        // Values 0–14 are sent unchanged; any other value returns without sending.
        if (timer < 0 || timer > 14) return;// allowed range of values
        JsonObject targetStatus = new JsonObject();
        targetStatus.addProperty("timer", timer);
        cviApi._3_controlDevice(device, targetStatus, eventCallBack("MQTT_timer"));
    }

    /**
     * @param device
     * @param flag   start 开始请求升级
     *               success 升级成功
     *               failed 升级失败
     *               last_version 需要升级的版本已经是最新版本
     */
    public static void MQTT_updateDeviceFirmware(BindingDevice device, String flag) {
        // Only "start" passes true; the other three flags pass false and differ only in their
        // event title. An unknown flag sends nothing, and a null flag throws NullPointerException
        // at the String switch.
        switch (flag) {
            case "start":
                cviApi._3_updateDeviceFirmware(device, true, eventCallBack("MQTT_updateDeviceFirmware_start"));
                break;
            case "success":
                cviApi._3_updateDeviceFirmware(device, false, eventCallBack("MQTT_updateDeviceFirmware_success"));
                break;
            case "failed":
                cviApi._3_updateDeviceFirmware(device, false, eventCallBack("MQTT_updateDeviceFirmware_failed"));
                break;
            case "last_version":
                cviApi._3_updateDeviceFirmware(device, false, eventCallBack("MQTT_updateDeviceFirmware_last_version"));
                break;
        }
    }

    /**
     * 设置白光开关
     *
     * @param cviBindingDevice
     * @param whiteEnable      白光开关
     */
    public static void MQTT_white_brightness(BindingDevice cviBindingDevice, boolean whiteEnable) {
        // Maps on to input 2 (brightness 100) and off to input 0 in the int overload, which then
        // sets power to match.
        if (whiteEnable) {
            MQTT_white_brightness(cviBindingDevice, 2);
        } else {
            MQTT_white_brightness(cviBindingDevice, 0);
        }
    }

    public static void Room_addNewRoom(String homeId, String displayName) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "create");
        body.addProperty("home_id", homeId);
        body.addProperty("display_name", displayName);
        cviApi._3_setRoom(body, timeout, eventCallBack("Room_addNewRoom"));
    }

    public static void Room_deleteRoom(String roomId) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "delete");
        body.addProperty("room_id", roomId);
        cviApi._3_setRoom(body, timeout, eventCallBack("Room_deleteRoom"));
    }

    /**
     * Unlike Room_deleteRoom, which sends only room_id, edit sends home_id as well.
     */
    public static void Room_editRoom(String homeId, String roomId, String displayName, boolean isDefaultRoom) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "edit");
        body.addProperty("home_id", homeId);
        body.addProperty("room_id", roomId);
        body.addProperty("room_type", isDefaultRoom ? 0 : 1);//  0 默认房间 1 自建房间
        body.addProperty("display_name", displayName);
        cviApi._3_setRoom(body, timeout, eventCallBack("Room_editRoom"));
    }

    public static void Room_getRoomDeviceList(String homeId, String roomId) {
        // Passes roomId to the four-argument overload of _3_getDeviceList, whereas the home-wide
        // lists pass only homeId.
        cviApi._3_getDeviceList(homeId, roomId, timeout, eventCallBack("Room_getRoomDeviceList"));
    }

    public static void Room_getRoomList(String homeId) {
        cviApi._3_getRoomList(homeId, timeout, eventCallBack("Room_getRoomList"));
    }

    public static void User_changePassword(String oldPassword, String newPassword) {
        cviApi._1_changePassword(oldPassword, newPassword, eventCallBack("User_changePassword"));
    }

    public static void User_memberInfo() {
        cviApi._1_memberInfo(eventCallBack("User_memberInfo"));
    }

    public static void User_memberInfoUpdate(String displayName) {
        JsonObject body = new JsonObject();
        body.addProperty("display_name", displayName);
        // This cviApi call takes the body as a JSON string rather than a JsonObject, hence
        // toString().
        cviApi._1_memberInfoUpdate(body.toString(), eventCallBack("User_memberInfoUpdate"));
    }

    /**
     * Only the first call creates the instance and sets cviApi; later calls return the existing
     * instance and leave their api argument unused.
     */
    public static API getInstance(CviAPI api) {
        if (instance == null) {
            instance = new API(api);
        }
        return instance;
    }

    /**
     * Builds a fresh callback per request. The title lets EventBus subscribers route the result,
     * and the status string records which of the three callbacks fired.
     */
    private static CviCallBack eventCallBack(String title) {
        return new CviCallBack() {
            @Override
            public void onDone(JsonObject jsonObject) {
                // The JsonObject is posted as JSON text, so subscribers must parse result again.
                EventBus.getDefault().post(new CallbackEvent(title, "onDone", jsonObject.toString()));
            }

            @Override
            public void onFailed(CviError cviError, String s) {
                // Only the message string is posted in result; the CviError object itself is not
                // forwarded.
                EventBus.getDefault().post(new CallbackEvent(title, "onFailed", s));
            }

            @Override
            public void onUpdate(JsonObject jsonObject) {
                EventBus.getDefault().post(new CallbackEvent(title, "onUpdate", jsonObject.toString()));
            }
        };
    }
}
