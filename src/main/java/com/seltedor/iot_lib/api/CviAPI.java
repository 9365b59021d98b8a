/*
 * A public front over CviLogic for account, home, room, zone and device requests. Most methods
 * check their arguments, above all that period, a timeout in milliseconds, lies from MIN_TIMEOUT
 * to MAX_TIMEOUT inclusive, and then forward to the matching inherited request method. They return
 * false for rejected input, and otherwise return either the inherited result or true. Overloads
 * that take a JSON String parse it with Gson into a JsonObject and take the same path as the
 * JsonObject overload, so a parse failure gives false and sends no request. Outcomes arrive
 * through the CviCallBack. getVersion builds its text from BuildConfig and the releaseStage set by
 * the two-argument constructor.
 */
package com.seltedor.iot_lib.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.seltedor.iot_lib.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class CviAPI extends CviLogic {
    /**
     * Lower bound for period, 5000 ms, held as an instance field. For example, a period of 4999
     * makes the checking methods return false, while 5000 is accepted.
     */
    public final int MIN_TIMEOUT = 5 * 1000;
    /**
     * Upper bound for period, 60000 ms, inclusive: 60000 passes and 60001 returns false.
     */
    public final int MAX_TIMEOUT = 60 * 1000;

    /**
     * This constructor leaves releaseStage at 0, so getVersion adds no stage suffix.
     */
    public CviAPI(Context context) {
        super(context);
    }

    /** 修改密碼。 */
    @UiThread
    public boolean _1_changePassword(
            @NonNull String oldPassword, @NonNull String newPassword,
            @NonNull CviCallBack callBack) {
        // The account methods below do no local checks and return whatever the inherited request
        // returns.
        return super.requestChangePassword(oldPassword, newPassword, callBack);
    }

    /** 忘記密碼。 */
    @UiThread
    public boolean _1_forgotPassword(@NonNull String account, @NonNull CviCallBack callBack) {
        return super.requestForgotPassword(account, callBack);
    }

    /** 取得家的資訊。 */
    @UiThread
    public boolean _1_getOwnerHomeGroup(@NonNull String homeID, @NonNull CviCallBack callBack) {
        return super.requestOwnerList(homeID, callBack);
    }

    /** 取得共享家庭群組。 */
    @UiThread
    public boolean _1_getSharedHomeGroup(@NonNull CviCallBack callBack) {
        // Nothing from requestSharerList is used, so this method returns true in every case.
        super.requestSharerList(callBack);
        return true;
    }

    /** 取得會員資料。 */
    @UiThread
    public boolean _1_memberInfo(CviCallBack callBack) {
        // callBack has no @NonNull mark here and is passed on unchanged.
        return super.requestMemberInfo(callBack);
    }

    /** 更新會員資料。 */
    @UiThread
    public boolean _1_memberInfoUpdate(@NonNull String json, @NonNull CviCallBack callBack) {
        return super.requestUpdateUserName(json, callBack);
    }

    /** 登入。 */
    @UiThread
    public boolean _1_memberLogin(
            @NonNull String account, @NonNull String password,
            @NonNull CviCallBack callBack) {
        return super.requestLogin(account, password, callBack);
    }

    /** 註冊。 */
    @UiThread
    public boolean _1_memberRegister(
            @NonNull String displayName, @NonNull String email,
            @NonNull String password, @NonNull String country,
            @NonNull CviCallBack callBack) {
        return super.requestRegister(displayName, email, password, country, callBack);
    }

    /**
     * 第三方登入。
     */
    @SuppressWarnings("EmptyMethod")
    @UiThread
    public boolean _1_socialLogin(
            @NonNull String serviceProvider, @NonNull Activity activity,
            int requestCode) {
        return false;
    }

    /**
     * 第三方註冊。
     */
    @SuppressWarnings("EmptyMethod")
    @UiThread
    public boolean _1_socialRegister(
            @NonNull String serviceProvider, @NonNull Activity activity,
            int requestCode) {
        return false;
    }

    /** 設定家的資訊。 */
    @UiThread
    public boolean _1_setOwnerHomeGroup(@NonNull JsonObject json, @NonNull CviCallBack callBack) {
        return super.requestOwnerAction(json, callBack);
    }

    /** 設定共享家庭群組。 */
    @UiThread
    public boolean _1_setSharedHomeGroup(@NonNull JsonObject json, @NonNull CviCallBack callBack) {
        return super.requestSharerAction(json, callBack);
    }


    /** 設定家的資訊（JSON 字串）。 */
    @UiThread @SuppressWarnings("SameParameterValue")
    public boolean _1_setOwnerHomeGroup(@NonNull String json, @NonNull CviCallBack callBack) {
        // result starts false, so when parsing fails the method returns false and no request is
        // made.
        boolean result = false;
        try {
            JsonObject temp = new Gson().fromJson(json, JsonObject.class);
            result = requestOwnerAction(temp, callBack);
        } catch (JsonParseException ignored) {
        }
        return result;
    }

    /** 設定共享家庭群組（JSON 字串）。 */
    @UiThread
    public boolean _1_setSharedHomeGroup(@NonNull String json, @NonNull CviCallBack callBack) {
        // Same pattern as the String owner overload, but the parsed object goes to
        // requestSharerAction.
        boolean result = false;
        try {
            JsonObject temp = new Gson().fromJson(json, JsonObject.class);
            result = requestSharerAction(temp, callBack);
        } catch (JsonParseException ignored) {
        }
        return result;
    }


    //----------------------------------------------------------------------------------------//
    /** Android 10 以上，家中裝置的網路配置。 */
    @UiThread @RequiresApi(Build.VERSION_CODES.Q)
    public boolean _2_setDeviceHome_InDeviceLAN(
            @NonNull String homeSsid, @NonNull String homePassword,
            @NonNull String pinCode, @NonNull CviCallBack callback) {
        // Needs API 29 (Q). It returns true once the call is made, and the real outcome comes only
        // through callback.
        super.requestSendWifiConfig(homeSsid, homePassword, pinCode, callback);
        return true;
    }

    /** Android 10 以下，家中裝置的網路配置（Android 10 以上回傳 false）。 */
    @UiThread
    public boolean _2_setDeviceHome(
            @NonNull String homeSsid, @NonNull String homePassword,
            @NonNull String deviceSsid, @NonNull String pinCode,
            @NonNull CviCallBack callback) {
        // On Android 10 and above (SDK_INT >= 29), this returns false and sends nothing; the
        // InDeviceLAN variant covers that range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        } else {
            // Below Q the device's own SSID is passed as well as the home network details.
            super.requestWifiSetup(homeSsid, homePassword, deviceSsid, pinCode, callback);
            return true;
        }
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 查詢家中裝置。
     */
    @UiThread
    public boolean _2_checkHomeDevice(
            @NonNull String macAddress, @NonNull String serviceName,
            int period, @NonNull CviCallBack callBack) {
        // Unlike the _3_ methods, neither period nor the strings are range- or empty-checked here.
        return super.requestCheckHomeDevice(macAddress, serviceName, period, callBack);
    }

    /** 掃描家中裝置。 */
    @UiThread
    public boolean _2_homeScanDevice(
            int period,
            @NonNull CviCallBack callBack) {
        // period is passed on unchecked, so values outside MIN_TIMEOUT..MAX_TIMEOUT reach
        // requestDiscoverDevices.
        return super.requestDiscoverDevices(period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 裝置配對。
     */
    @UiThread
    public boolean _3_bindingDevice(
            BonjourDevice device, String pinCode, int period,
            @NonNull CviCallBack callBack) {
        // Only device and period are checked. pinCode is passed on even if it is null or
        // empty.
        if (device == null || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            // For example, period 3000 returns false here and requestBindDevice is not called.
            return false;
        }
        // After forwarding, true only means the request was started; success or failure comes
        // through callBack.
        super.requestBindDevice(device, pinCode, period, callBack);
        return true;
    }

    /** 裝置解除配對。 */
    @UiThread
    public boolean _3_unBindingDevice(BindingDevice device, int period, @NonNull CviCallBack callBack) {
        // Same null and period bounds as binding; with period 70000 this returns false.
        if (device == null || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        super.requestUnbindDevice(device, period, callBack);
        return true;
    }

    /** broker 是否已連線。 */
    public boolean _3_isBrokerConnected() {
        // Reports the inherited session state directly.
        return super.isSessionValid();
    }

    /** 要求多個裝置的狀態。 */
    public boolean _3_requestDeviceStatus(List deviceList) {
        // The raw list goes on with no null or session check, unlike the single-device overload.
        return super.requestDeviceStatus(deviceList);
    }

    /** 要求單一裝置的狀態。 */
    @SuppressWarnings("RedundantIfStatement")
    public boolean _3_requestDeviceStatus(BindingDevice device) {
        // The session is checked first, so with no valid session this returns false without
        // calling requestDeviceStatus. The device is then wrapped in a one-element list.
        if (device == null || !isSessionValid()) {
            return false;
        }
        // A new one-element list, so the caller's device object is the only entry sent.
        List<BindingDevice> cloudList = new ArrayList<>();
        cloudList.add(device);
        return requestDeviceStatus(cloudList);
    }

    /** 重新整理家的 broker。 */
    @UiThread
    public boolean _3_reflashHomeBroker(@Nullable List deviceList, @NonNull CviCallBack callBack) {
        // A null list returns false before any broker request; an empty list is still passed on.
        if (deviceList == null) {
            return false;
        }
        return super.requestConnectBroker(deviceList, callBack);
    }

    /** 獲取某一 device 的狀態。 */
    @UiThread
    public boolean _3_getDeviceDetail(
            @NonNull String deviceID, int period,
            @NonNull CviCallBack callBack) {
        // An empty device ID or an out-of-range period returns false.
        if (deviceID.isEmpty() || deviceID.isEmpty() || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        // The trimmed device ID is not used; the ID goes on exactly as given.
        return super.requestDeviceDetail(deviceID, period, callBack);
    }

    /** 獲取某一 product 的細節。 */
    @UiThread
    @SuppressWarnings("SameParameterValue")
    public boolean _3_getProductDetail(
            @NonNull String cognito, int period,
            @NonNull CviCallBack callBack) {
        // An empty cognito value or an out-of-range period returns false.
        if (cognito.isEmpty() || cognito.isEmpty() || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        // This goes through requestDeviceDetail, the same call _3_getDeviceDetail uses.
        return super.requestDeviceDetail(cognito, period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 取家的列表。
     */
    @UiThread
    public boolean _3_getHomeList(
            int period,
            @NonNull CviCallBack callBack) {
        // Besides the period bounds, a null callBack also gives false.
        if (period < MIN_TIMEOUT || period > MAX_TIMEOUT || callBack == null) {
            return false;
        }
        return super.requestHomeList(period, callBack);
    }

    /**
     * 家中設定同步雲端（JSON 字串）。
     */
    @UiThread
    public boolean _3_setHome(@NonNull String payload, int period, @NonNull CviCallBack callBack) {
        // result stays false when payload is empty, period is out of range, or an exception is
        // thrown.
        boolean result = false;
        if (!payload.isEmpty() && period >= MIN_TIMEOUT && period <= MAX_TIMEOUT) {
            try {
                // This overload catches any Exception, so a failure from parsing or from
                // requestHomeAction itself also ends as false.
                result = requestHomeAction(new Gson().fromJson(payload, JsonObject.class), period, callBack);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * 家中設定同步雲端。
     */
    @UiThread
    public boolean _3_setHome(@NonNull JsonObject object, int period, @NonNull CviCallBack callBack) {
        // Only period is checked; object goes on as given.
        if (period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestHomeAction(object, period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /** 取得某家的房間列表。 */
    @UiThread
    public boolean _3_getRoomList(
            @NonNull String homeID, int period,
            @NonNull CviCallBack callBack) {
        // homeID is not checked for emptiness here, unlike _3_getZoneList.
        if (period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestRoomList(homeID, period, callBack);
    }

    /** 取得房間詳細內容。 */
    @UiThread
    public boolean _3_getRoomDetail(
            @NonNull String roomID, int period,
            @NonNull CviCallBack callBack) {
        // roomID is passed on unchecked; only period is validated.
        if (period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestRoomDetail(roomID, period, callBack);
    }

    /** 取得 Zone 列表。 */
    @UiThread
    public boolean _3_getZoneList(
            @NonNull String homeID, int period,
            @NonNull CviCallBack callBack) {
        // An empty homeID is rejected along with an out-of-range period.
        if (homeID.isEmpty() || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestZoneList(homeID, period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 取得裝置列表。
     */
    @UiThread
    public boolean _3_getDeviceList(
            @NonNull String homeID, @NonNull String roomID, int period,
            @NonNull CviCallBack callBack) {
        if (period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        // roomID may be empty here; the two-argument overload below relies on that.
        return super.requestDeviceList(homeID, roomID, period, callBack);
    }

    /**
     * 取得裝置列表。
     */
    @UiThread
    public boolean _3_getDeviceList(
            @NonNull String homeID, int period,
            @NonNull CviCallBack callBack) {
        if (period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        // The two-argument form searches with an empty roomID.
        return requestDeviceList(homeID, "", period, callBack);
    }

    /**
     * 寫入 device。
     */
    @UiThread
    public boolean _3_setDevice(
            @NonNull String payload, int period,
            @NonNull CviCallBack callBack) {
        // For example, payload "{}" with period 10000 parses to an empty JsonObject and reaches
        // requestDeviceEdit; payload "" returns false without parsing.
        boolean result = false;
        if (!payload.isEmpty() && period >= MIN_TIMEOUT && period <= MAX_TIMEOUT) {
            try {
                result = requestDeviceEdit(new Gson().fromJson(payload, JsonObject.class), period, callBack);
            } catch (JsonParseException ignored) {
            }
        }
        return result;
    }

    /**
     * 寫入 device。
     */
    @UiThread
    public boolean _3_setDevice(
            @NonNull JsonObject object, int period,
            @NonNull CviCallBack callBack) {
        // A null object is rejected here as well as a bad period.
        if (object == null || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestDeviceEdit(object, period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 設定房間。
     */
    @UiThread
    public boolean _3_setRoom(
            @NonNull String string, int period,
            @NonNull CviCallBack callBack) {
        // Same flow as _3_setDevice: empty text or a bad period skips parsing and returns false.
        boolean result = false;
        if (!string.isEmpty() && period >= MIN_TIMEOUT && period <= MAX_TIMEOUT) {
            try {
                result = requestRoomAction(new Gson().fromJson(string, JsonObject.class), period, callBack);
            } catch (JsonParseException ignored) {
            }
        }
        return result;
    }

    /**
     * 設定房間。
     */
    @UiThread
    public boolean _3_setRoom(
            @NonNull JsonObject object, int period,
            @NonNull CviCallBack callBack) {
        // Null object or bad period returns false before requestRoomAction.
        if (object == null || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestRoomAction(object, period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 設定 Zone。
     */
    @UiThread
    public boolean _3_setZone(
            @NonNull String string, int period,
            @NonNull CviCallBack callBack) {
        // Parsed text goes to requestZoneAction; a parse failure is caught and false is returned.
        boolean result = false;
        if (!string.isEmpty() && period >= MIN_TIMEOUT && period <= MAX_TIMEOUT) {
            try {
                result = requestZoneAction(new Gson().fromJson(string, JsonObject.class), period, callBack);
            } catch (JsonParseException ignored) {
            }
        }
        return result;
    }

    /**
     * 設定 Zone。
     */
    @UiThread
    public boolean _3_setZone(
            @NonNull JsonObject json, int period,
            @NonNull CviCallBack callBack) {
        // Null json or bad period returns false.
        if (json == null || period < MIN_TIMEOUT || period > MAX_TIMEOUT) {
            return false;
        }
        return super.requestZoneAction(json, period, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 裝置控制。
     */
    @UiThread
    public boolean _3_controlDevice(
            BindingDevice device, @Nullable JsonObject json,
            @Nullable CviCallBack callBack) {
        // callBack may be null and is passed on as is; only device and json are required.
        if (device == null || json == null) {
            return false;
        }
        return super.requestControlDevice(device, json, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /**
     * 更新韌體。
     */
    public boolean _3_updateDeviceFirmware(
            BindingDevice device,
            boolean otaStart,
            @NonNull CviCallBack callBack) {
        // No argument checks: a null device is passed straight on, and the result is whatever
        // requestFirmwareUpdate returns.
        return super.requestFirmwareUpdate(device, otaStart, callBack);
    }


    //----------------------------------------------------------------------------------------//
    /** Get build version*/
    public String getVersion() {
        // The empty default suffix also covers any releaseStage outside 0 to 5.
        String suffix = "";
        String build = BuildConfig.BUILD_TIME;
        // Worked example: releaseStage 3 gives the suffix "-rc", so the result is "2.1.55-rc-["
        // plus BUILD_TIME plus "]".
        switch (this.releaseStage) {
            case 0:
                suffix = "";
                break;
            case 1:
                suffix = "-beta";
                break;
            case 2:
                suffix = "-alpha";
                break;
            case 3:
                suffix = "-rc";
                break;
            case 4:
                suffix = "-beta1";
                break;
            case 5:
                suffix = "-alpha1";
                break;
        }
        // BUILD_TIME is already formatted as "yy-MM-dd HH:mm" in the default locale, so it is
        // placed inside the brackets as is.
        return BuildConfig.VERSION_NAME + suffix + "-[" + build + "]";
    }

    @SuppressWarnings("unused")
    public boolean isLogin() {
        // This starts a session refresh and returns its result, rather than only reading the
        // current state; refreshToken makes the same call.
        return startSessionRefresh();
    }

    @SuppressWarnings("unused")
    public void logout() {
        // Clears the inherited session, after which _3_isBrokerConnected reflects isSessionValid
        // on the cleared state.
        super.clearSession();
    }

    @SuppressWarnings("unused")
    public boolean refreshToken() {
        return super.startSessionRefresh();
    }

    /**
     * Set only by the two-argument constructor and read only by getVersion.
     */
    private int releaseStage = 0;

    @SuppressWarnings("unused")
    public CviAPI(Context context, int releaseStage) {
        // The stage goes both to CviLogic and to this class's own field, which getVersion reads.
        super(context, releaseStage);
        this.releaseStage = releaseStage;
    }

}
