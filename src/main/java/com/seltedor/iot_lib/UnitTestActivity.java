/*
 * Builds a test screen where each button in a right-hand column fires one call on CviAPI, and
 * results go to an on-screen log. onCreate builds the views in code. It makes one button per entry
 * of buttonLabels, tags each with its label, and then creates the CviAPI instance. onClick
 * switches on the clicked button's tag to choose the request, and most cases pass a
 * PrefixLogCallback built from this activity and a label. printLog appends lines to logView,
 * colouring failure and attach/detach lines red and update lines blue. The device status receiver,
 * once registered, is built around this activity's handler field.
 */
package com.seltedor.iot_lib;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.discovery.BindingDeviceList;
import app.discovery.BonjourScanCallback;
import app.discovery.DeviceLogHandler;
import app.discovery.PrefixLogCallback;
import app.discovery.ViewMessageHandler;
import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.DeviceStatusReceiver;
import com.seltedor.iot_lib.wifi.WifiScanPermissionsManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every generated button, so onClick only ever sees views whose tag
 * was set in onCreate.
 */
public class UnitTestActivity extends Activity implements View.OnClickListener {
    /**
     * Created near the end of onCreate, after the buttons are wired. Clicks are dispatched only
     * after onCreate returns, so onClick can use it without a null check.
     */
    private CviAPI cviApi;
    /**
     * Read at click time to pick the flag for the firmware-update request, then flipped. Since it
     * starts false, the first request sends true.
     */
    public boolean firmwareToggle = false;
    /**
     * Stays null until the status-listener case registers a receiver. A non-null value is what
     * stops a second registration.
     */
    private DeviceStatusReceiver statusReceiver;
    private RelativeLayout rootLayout;
    private TextView logView;
    private ScrollView scrollView;
    private LinearLayout buttonContainer;
    /**
     * One button per label, at the same index as buttonLabels.
     */
    private Button[] buttons;
    /**
     * Built with this activity when the object is constructed, and later handed to
     * DeviceStatusReceiver when the listener is registered.
     */
    private Handler handler = new DeviceLogHandler(this);

    public UnitTestActivity() {
        // The handler instance is created but not kept.
        new ViewMessageHandler(this);
    }

    /**
     * Builds the view tree: a RelativeLayout root holding the log TextView and, on the right, a
     * ScrollView of buttons. It then creates the API client and runs the permission request, in
     * that order.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);

        logView = new TextView(this);
        scrollView = new ScrollView(this);
        buttonContainer = new LinearLayout(this);

        // The width 270 is in pixels, not dp, so the column's physical width changes with screen
        // density. ALIGN_PARENT_RIGHT pins the column to the right edge at full height.
        RelativeLayout.LayoutParams logParams = new RelativeLayout.LayoutParams(270,
                ViewGroup.LayoutParams.MATCH_PARENT);
        logParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scrollView.setLayoutParams(logParams);


        // logView is added with no layout params, so the RelativeLayout gives it default
        // wrap-content params at the top left. The scroll view is added after it and draws on top
        // wherever the two overlap.
        rootLayout.addView(logView);
        rootLayout.addView(scrollView);
        // ScrollView is a FrameLayout, so its one child takes FrameLayout params. Wrap-content
        // height lets the button column grow past the screen and scroll.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonContainer.setLayoutParams(frameLayoutParams);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(buttonContainer);

        // Sized from buttonLabels, which its initializer has already filled when the object was
        // constructed, even though it is declared below onCreate. With the 9 labels shown this
        // makes 9 buttons.
        buttons = new Button[buttonLabels.length];
        // One params object is shared by every button: 265 by 140 pixels, slightly narrower than
        // the 270-pixel column.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(265, 140);

        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new Button(this);
            buttons[i].setLayoutParams(layoutParams);
            // The tag carries the label that onClick switches on. A label must match a case string
            // exactly, character for character, or the click falls through to the default toast.
            buttons[i].setTag(buttonLabels[i]);
            buttons[i].setText(buttonLabels[i]);
            buttons[i].setText(buttonLabels[i]);
            // Colours alternate by index: buttons 0, 2, 4, 6, 8 are blue and 1, 3, 5, 7 are red.
            if(i % 2 == 0)buttons[i].setTextColor(Color.BLUE);
            if(i % 2 == 1)buttons[i].setTextColor(Color.RED);
            buttons[i].setOnClickListener(this);
            buttons[i].setAlpha(.7f);
            buttons[i].setTextSize(12);
            buttonContainer.addView(buttons[i]);
        }

        // getVersion is called once at start-up, and its result is not kept here.
        cviApi = new CviAPI(this);
        cviApi.getVersion();

        // The permission request runs last, after the UI and the API client exist.
        WifiScanPermissionsManager permissionsManager = new WifiScanPermissionsManager( this );
        permissionsManager.requestLocationAndPermissionsIfNeeded();
    }
    /**
     * Each string serves as both a button's text and its tag, and the order here is the
     * top-to-bottom order in the column. A label that no case handles only shows the default
     * toast.
     */
    public String[] buttonLabels = {
            "清空畫面",
            "Refresh",
            "[裝置]入網設定",
            "搜家網[裝置]",
            "[裝置]綁定",
            "登出",
            "登入",
            "家清單",
            "[家]-房間清單",
    };

    /**
     * Each case builds its request from fixed ids and values and hands it to cviApi. Most cases
     * pass a PrefixLogCallback whose label marks that call. A view with no tag would throw on
     * toString, but only the generated buttons use this listener.
     */
    @Override
    public void onClick(View view) {
        // A fresh list is made on every click. Only the home-scan case uses it, passing it to
        // BonjourScanCallback.
        ArrayList listResult = new ArrayList<>();
        switch (view.getTag().toString()) {
            case "登入":
                // 1,預防反覆登入:
                if (cviApi.isLogin()) {
                    printLog("已登入");
                    break;
                }
                // 2.執行登入:
                cviApi._1_memberLogin("alex.chen@northwind.example", "YOUR_PASSWORD",
                        new PrefixLogCallback(this, "一般登入"));
                break;
            case "登出":
                // Logout has no guard like login's and always logs its line after the call.
                cviApi.logout();
                printLog("登出");
                break;
            case "註冊":
                cviApi._1_memberRegister("northwind_3", "abc@mail.example", "YOUR_PASSWORD", "Taiwan",
                        new PrefixLogCallback(this, "一般註冊"));
                break;
            case "更新資訊":
                JsonObject jsonMemberInfoUpdate = new JsonObject();
                jsonMemberInfoUpdate.addProperty("display_name", "Alex(Northwind)");
                cviApi._1_memberInfoUpdate(jsonMemberInfoUpdate.toString(), new PrefixLogCallback(this, "更新會員資訊"));
                break;
            // 取得個人資訊
            case "會員資訊":
                cviApi._1_memberInfo(new PrefixLogCallback(this, "會員資訊"));
                break;
            case "重設密碼":
                cviApi._1_forgotPassword("alex.chen@northwind.example",
                        new PrefixLogCallback(this, "變更密碼"));
                break;
            // 更新密碼
            case "變更密碼":
                cviApi._1_changePassword("YOUR_OTHER_PASSWORD", "YOUR_PASSWORD",
                        new PrefixLogCallback(this, "變更密碼"));
                break;
            case "家清單":
                // This case and the list cases below pass 10000 and 10*1000, the same value
                // written two ways.
                cviApi._3_getHomeList(10000, new PrefixLogCallback(this, "All Home"));

                break;
            case "[家]-區域清單":
                cviApi._3_getZoneList("19557a6d-e1e7-4856-97d2-ce08aeaba4bc", 10000,
                        new PrefixLogCallback(this, "Home/Zone清單"));

                break;
            case "[家]-房間清單":
                cviApi._3_getRoomList("19557a6d-e1e7-4856-97d2-ce08aeaba4bc", 10000,
                        new PrefixLogCallback(this, "Home/Room清單"));

                break;
            case "[裝置]綁定":
                // Target device fields are set by hand. The host comes from the cviot.device_host
                // system property and falls back to the built-in address when the property is
                // unset, so another device can be used without editing code. The port is passed as
                // a string.
                BonjourDevice device = new BonjourDevice();
                device.setName("Northwind-Lightbulb002cc5");
                device.setHost(System.getProperty("cviot.device_host", "10.9.3.116"));
                device.setPort("8888");
                // The code string here is the same one passed to _2_setDeviceHome in the
                // network-setup case. The numeric argument is 15*1000 = 15000.
                cviApi._3_bindingDevice(device, "11122333", 15*1000,
                        new PrefixLogCallback(this, "綁定裝置"));
                break;

            case "[裝置]-詳細資料":
                cviApi._3_getDeviceDetail("158292d1-49e1-4b81-ae2f-eab8047e1f1d", 10000,
                        new PrefixLogCallback(this, "Device/detail"));
                break;

            case "[產品]-詳細資料":
                cviApi._3_getProductDetail("158292d1-49e1-4b81-ae2f-eab8047e1f1d", 10000,
                        new PrefixLogCallback(this, "Product/detail清單"));
                break;
            case "[同步]連線狀態":
                // Reads the broker state synchronously and logs it at once. No callback is
                // involved.
                printLog("[MQTT]狀態 Connected : "+cviApi._3_isBrokerConnected());
                break;
            case "設定[同步]裝置":

                // Synchronises the broker with the default device list first, then requests status
                // for a list fetched by a second getDefaultDevices call.
                cviApi._3_reflashHomeBroker(BindingDeviceList.getDefaultDevices(),
                        new PrefixLogCallback(this, "Broker同步"));
                cviApi._3_requestDeviceStatus(BindingDeviceList.getDefaultDevices());
                break;

            case "[控制]裝置(開)":
                // A control request takes a BindingDevice with id, model and display name plus a
                // JSON body, here {"power":true}.
                BindingDevice device0 = new BindingDevice();
                device0.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                device0.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");
                device0.setDisplayName("就只是一個開關");
                JsonObject jsonMessage1 = new JsonObject();
                jsonMessage1.addProperty("power", true);
                cviApi._3_controlDevice(device0, jsonMessage1,
                        new PrefixLogCallback(this, "控制(開)"));

                // The toast shows on the click itself, without waiting for any reply.
                Toast.makeText(this, "控制裝置", Toast.LENGTH_SHORT).show();
                break;
            case "[控制]裝置(關)":
                BindingDevice device1 = new BindingDevice();
                device1.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                device1.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");
                device1.setDisplayName("就只是一個開關");
                JsonObject jsonMessage2 = new JsonObject();
                jsonMessage2.addProperty("power", false);
                cviApi._3_controlDevice(device1, jsonMessage2,
                        new PrefixLogCallback(this, "控制(關)"));
                Toast.makeText(this, "控制裝置", Toast.LENGTH_SHORT).show();
                break;
            case "控制裝置(30%亮度)":
                BindingDevice device3 = new BindingDevice();
                device3.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                device3.setDisplayName("就只是一個燈泡");
                device3.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");
                JsonObject jsonMessage3 = new JsonObject();
                jsonMessage3.addProperty("power", false);
                cviApi._3_controlDevice(device3, jsonMessage3,
                        new PrefixLogCallback(this, "控制(開:30%亮)"));

                Toast.makeText(this, "控制裝置", Toast.LENGTH_SHORT).show();
                break;
            case "控制裝置(70%亮度)":
                BindingDevice device4 = new BindingDevice();
                device4.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                device4.setDisplayName("就只是一個燈泡");
                device4.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");
                JsonObject jsonMessage4 = new JsonObject();
                jsonMessage4.addProperty("power", true);
                cviApi._3_controlDevice(device4, jsonMessage4,
                        new PrefixLogCallback(this, "控制(開:70%亮)"));

                Toast.makeText(this, "控制裝置", Toast.LENGTH_SHORT).show();
                break;
            case "控制裝置(色溫220)":
                BindingDevice device5 = new BindingDevice();
                device5.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                JsonObject jsonMessage5 = new JsonObject();
                // This case sets only the device id, leaving model and display name unset, and
                // sends {"color_temperature":220}.
                jsonMessage5.addProperty("color_temperature", 220);
                cviApi._3_controlDevice(device5, jsonMessage5,
                        new PrefixLogCallback(this, "控制(色溫220)"));
                break;
            case "控制裝置(色溫300)":
                BindingDevice device6 = new BindingDevice();
                device6.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                JsonObject jsonMessage6 = new JsonObject();
                jsonMessage6.addProperty("color_temperature", 300);
                cviApi._3_controlDevice(device6, jsonMessage6,
                        new PrefixLogCallback(this, "控制(色溫300)"));
                break;
            case "控制裝置(更新fwota)":
                BindingDevice bindingDevice001 =new BindingDevice();
                bindingDevice001.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                // Trace: the toggle starts false, so the else branch sends true, and the flip
                // below makes it true. The next press sends false and flips it back.
                if(firmwareToggle) {
                    cviApi._3_updateDeviceFirmware(bindingDevice001, false,
                            new PrefixLogCallback(this, "控制裝置(更新fwota)"));
                } else {
                    cviApi._3_updateDeviceFirmware(bindingDevice001, true,
                            new PrefixLogCallback(this, "控制裝置(更新fwota)"));
                }
                // The flip happens after the call whatever its outcome, so presses alternate true,
                // false, true, and so on.
                firmwareToggle = !firmwareToggle;
                break;
            case "搜家網[裝置]":
                // The scan is given 8*1000 = 8000, and its results go through BonjourScanCallback
                // into this click's listResult.
                cviApi._2_homeScanDevice(8*1000, new BonjourScanCallback(this, listResult));
                break;
            case "[裝置]入網設定":
                String ssid = "AcmeNet_2.4";
                String password = "YOUR_WIFI_PASSWORD";
                String bonjourName = "Acme-ControlBoxLight-D79C94";
                // Sends the Wi-Fi SSID, Wi-Fi password, target Bonjour name and the same code
                // string used by the binding case.
                cviApi._2_setDeviceHome(ssid, password, bonjourName, "11122333",
                        new PrefixLogCallback(this, "入網設定"));
                break;
            case "清空畫面":
                // Clears only the on-screen log. Nothing held by cviApi is reset.
                logView.setText("");
                break;
            case "Refresh":
                // No callback is passed, so this case prints nothing itself.
                cviApi.refreshToken();
                break;

            case "[裝置]確認入網":
                PrefixLogCallback callbackTest = new PrefixLogCallback(this, "確認是否入網");
                // Arguments are an identifier string, the Bonjour name, 10*1000 and the callback
                // built above.
                cviApi._2_checkHomeDevice(
                        "50d213002cc5"
                        , "Acme-ControlBoxLight-D79C94"
                        ,10*1000
                        , callbackTest);
                break;
            case "[群控]列表":
                cviApi._1_getOwnerHomeGroup("19557a6d-e1e7-4856-97d2-ce08aeaba4bc",
                        new PrefixLogCallback(this, "群控-共享成員"));
                break;
            case "[群控]被共享":
                cviApi._1_getSharedHomeGroup(
                        new PrefixLogCallback(this, "群控-被授權")
                );
                break;
            case "[群控]發送加入自己群組":
                JsonObject jsonSetOwnerHomeGroup1 = new JsonObject();
                jsonSetOwnerHomeGroup1.addProperty("action", "invite");
                jsonSetOwnerHomeGroup1.addProperty(
                        "home_id",
                        "19557a6d-e1e7-4856-97d2-ce08aeaba4bc"
                );
                jsonSetOwnerHomeGroup1.addProperty(
                        "email",
                        "sam.lin@northwind.example"
                );
                // The invite carries action, home_id, the invitee's email and a numeric permission
                // of 0.
                jsonSetOwnerHomeGroup1.addProperty("permission", 0);

                cviApi._1_setOwnerHomeGroup(
                        jsonSetOwnerHomeGroup1.toString(),
                        new PrefixLogCallback(this, "群控-發送邀請")
                );

                break;
            case "[群控]移除自己群組":
                JsonObject jsonSetOwnerHomeGroup2 = new JsonObject();
                // Cancelling the own group needs only action and home_id.
                jsonSetOwnerHomeGroup2.addProperty("action", "cancel");
                jsonSetOwnerHomeGroup2.addProperty(
                        "home_id",
                        "19557a6d-e1e7-4856-97d2-ce08aeaba4bc"
                );

                cviApi._1_setOwnerHomeGroup(
                        jsonSetOwnerHomeGroup2.toString(),
                        new PrefixLogCallback(this, "群控-刪除群組")
                );
                break;

            case "[群控]接受別人邀請群組":
                JsonObject jsonSetSharedHomeGroup1 = new JsonObject();
                jsonSetSharedHomeGroup1.addProperty("action", "accept");
                jsonSetSharedHomeGroup1.addProperty("group_id", "");

                cviApi._1_setSharedHomeGroup(jsonSetSharedHomeGroup1.toString(),
                        new PrefixLogCallback(this, "群控-接受邀請"));
                break;
            case "[群控]拒絕別人邀請群主":
                // buildJsonPair returns a JsonObject, so addProperty can extend it with the reason
                // field before it is turned into a string.
                JsonObject jsonSetSharedHomeGroup2 = CommonUtils.buildJsonPair(
                        "action", "reject",
                        "group_id", ""
                );
                jsonSetSharedHomeGroup2.addProperty("reason", "(範例)Permission granted not enough ... , I need full control !");
                cviApi._1_setSharedHomeGroup(jsonSetSharedHomeGroup2.toString(),
                        new PrefixLogCallback(this, "群控-拒絕邀請"));
                break;
            case "[群控]退出別人邀請群組":
                JsonObject jsonSetSharedHomeGroup3 = new JsonObject();
                jsonSetSharedHomeGroup3.addProperty("action", "cancel");
                jsonSetSharedHomeGroup3.addProperty("group_id", "");
                cviApi._1_setSharedHomeGroup(jsonSetSharedHomeGroup3.toString(),
                        new PrefixLogCallback(this, "群控-退出群組"));
                break;

            case "設定[同步]監聽":
                // Guards against registering twice, because a non-null field means a receiver is
                // already registered.
                if(statusReceiver != null) {
                    printLog("已註冊");
                } else {
                    // The filter covers four DeviceStatusReceiver actions. A broadcast carrying
                    // any one of them reaches the receiver.
                    IntentFilter intentFilter = new IntentFilter();

                    intentFilter.addAction(DeviceStatusReceiver.GET_STATUS_ACTION);
                    intentFilter.addAction(DeviceStatusReceiver.DEVICE_ATTACH_ACTION);
                    // 離線
                    intentFilter.addAction(DeviceStatusReceiver.DEVICE_DETACH_ACTION);
                    intentFilter.addAction(DeviceStatusReceiver.UPDATE_STATUS_ACTION);

                    // The receiver gets the handler field, which is a DeviceLogHandler built with
                    // this activity.
                    statusReceiver = new DeviceStatusReceiver(handler);
                    // Registered on this activity's context. The field keeps the reference, so the
                    // null check above sees it on later clicks.
                    registerReceiver(statusReceiver, intentFilter);
                    printLog("註冊「背景裝置狀態更新服務」");


                }
                break;
            case "[控制]取得狀態":
                BindingDevice statusDevice = new BindingDevice();
                statusDevice.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                statusDevice.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");
                // Here the return value of _3_requestDeviceStatus is printed after "[MQTT]Get :".
                // The next case makes the same call and discards the result.
                printLog("[MQTT]Get :" + cviApi._3_requestDeviceStatus(statusDevice));
                break;
            case "取得[同步]裝置狀態":
                BindingDevice bindingDevice2 = new BindingDevice();
                bindingDevice2.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                bindingDevice2.setDisplayName("就只是一個開關");
                bindingDevice2.setModel("109915fb-29a4-4713-8ae0-b544a17a8b1b");

                cviApi._3_requestDeviceStatus(bindingDevice2);
                break;

            case "解除[裝置]綁定":
                BindingDevice bindingDevice3 = new BindingDevice();
                bindingDevice3.setDeviceID("158292d1-49e1-4b81-ae2f-eab8047e1f1d");
                // Unbinding needs only the device id plus 10*1000 and a callback.
                cviApi._3_unBindingDevice(bindingDevice3,10*1000,
                        new PrefixLogCallback(this, "解除綁定"));
                break;
            case "[家]-裝置清單":
                cviApi._3_getDeviceList("19557a6d-e1e7-4856-97d2-ce08aeaba4bc", 10*1000,
                        new PrefixLogCallback(this, "Home/Device清單"));
                break;
            case "[房間]-裝置清單":
                cviApi._3_getRoomDetail("7b7b8a95-9ef5-4ca9-86ee-e2678e0f32ae", 10*1000,
                        new PrefixLogCallback(this, "Room/Device清單"));
                break;

            case "[編輯]刪除Home":
                // The edit cases build a JsonObject from the pairs given to buildJsonPair, add any
                // extra fields, and pass the object itself, not a string, to _3_setHome,
                // _3_setRoom, _3_setZone or _3_setDevice.
                JsonObject removeJson0 = CommonUtils.buildJsonPair(
                            "action", "delete",
                                "home_id", "19557a6d-e1e7-4856-97d2-ce08aeaba4bc");

                cviApi._3_setHome(removeJson0, 10*1000,
                            new PrefixLogCallback( this,"移除Home"));
                break;
            case "[編輯]刪除Room":
                JsonObject removeJson1 = CommonUtils.buildJsonPair(
                        "action", "delete",
                        "room_id", "7b7b8a95-9ef5-4ca9-86ee-e2678e0f32ae");

                cviApi._3_setRoom(removeJson1, 10*1000,
                        new PrefixLogCallback( this,"移除Room"));
                break;
            case "[編輯]刪除Zone":
                JsonObject removeJson2 = CommonUtils.buildJsonPair(
                        "action", "delete",
                        "home_id", "19557a6d-e1e7-4856-97d2-ce08aeaba4bc");
                // A zone delete carries home_id and zone_id together.
                removeJson2.addProperty("zone_id", "c5e2e361-e95e-4de3-85f4-9faa5eb273a3");

                cviApi._3_setZone(removeJson2, 10*1000,
                        new PrefixLogCallback( this,"刪除Zone"));
                break;
            case "[編輯]建立Home":
                // A create request carries only the action and the new display name.
                JsonObject json0 = CommonUtils.buildJsonPair(
                        "action", "create",
                        "display_name", "Sam測試用5號家"
                );

                cviApi._3_setHome(json0, 10*1000,
                        new PrefixLogCallback( this,"建立Home"));
                break;
            case "[編輯]建立Room":
                JsonObject json1 = CommonUtils.buildJsonPair(
                        "action", "create",
                        "home_id", "19557a6d-e1e7-4856-97d2-ce08aeaba4bc"
                );
                json1.addProperty("display_name", "SamYAAAA");

                cviApi._3_setRoom(json1, 10*1000,
                        new PrefixLogCallback( this,"建立Room"));
                break;
            case "[編輯]建立Zone":
                JsonObject json2 = CommonUtils.buildJsonPair(
                        "action", "create",
                        "home_id", "19557a6d-e1e7-4856-97d2-ce08aeaba4bc"
                );
                json2.addProperty("display_name", "這是一個新的Zone");

                cviApi._3_setZone(json2, 10*1000,
                        new PrefixLogCallback( this,"建立Room"));
                break;

            case "[編輯]修改Home":
                JsonObject json3 = CommonUtils.buildJsonPair(
                        "action", "edit",
                        "home_id", "19557a6d-e1e7-4856-97d2-ce08aeaba4bc"
                );
                // Home edits send home_type 0 along with the new display name.
                json3.addProperty("home_type", 0);
                json3.addProperty("display_name", "555");
                cviApi._3_setHome(json3, 10*1000,
                        new PrefixLogCallback( this,"修改Home"));
                break;
            case "[編輯]修改Room":
                JsonObject json4 = CommonUtils.buildJsonPair(
                        "action", "edit",
                        "home_id", "19557a6d-e1e7-4856-97d2-ce08aeaba4bc"
                );
                // Room edits carry home_id, room_id, room_type 0 and the new display name.
                json4.addProperty("room_id", "7b7b8a95-9ef5-4ca9-86ee-e2678e0f32ae");
                json4.addProperty("room_type", 0);
                json4.addProperty("display_name", "為什麼Sam要把測試用的房間名稱要打得這麼長");

                cviApi._3_setRoom(json4, 10*1000,
                        new PrefixLogCallback( this,"修改Room"));
                break;
            case "[編輯]修改Zone":
                JsonObject json5 = CommonUtils.buildJsonPair(
                        "action", "edit",
                        "display_name", "被改名字的Zone"
                );
                // Unlike the room edit, this zone edit carries no home_id, only zone_id and the
                // new display name.
                json5.addProperty("zone_id", "c5e2e361-e95e-4de3-85f4-9faa5eb273a3");

                cviApi._3_setZone(json5, 10*1000,
                        new PrefixLogCallback( this,"修改Zone"));
                break;

            case "[編輯]修改Device":
                JsonObject json6 = CommonUtils.buildJsonPair(
                        "action", "edit",
                        "device_id", "158292d1-49e1-4b81-ae2f-eab8047e1f1d"
                );
                json6.addProperty("display_name", "這個device被Sam改名了");

                cviApi._3_setDevice(json6, 10*1000,
                        new PrefixLogCallback( this,"修改裝置"));
                break;
            case "[編輯]移動Device":
                JsonObject json7 = CommonUtils.buildJsonPair(
                        "action", "move",
                        "device_id", "158292d1-49e1-4b81-ae2f-eab8047e1f1d"
                );
                // A move names the device and the room it goes to through target_room_id.
                json7.addProperty("target_room_id", "4311958b-7d3f-43bc-9114-09a248794f84");
                cviApi._3_setDevice(json7, 10*1000,
                        new PrefixLogCallback( this,"移動裝置"));
                break;
            case "[編輯]Zone新增Room":
                JsonObject json8 = CommonUtils.buildJsonPair(
                        "action", "add_room",
                        "zone_id", "c5e2e361-e95e-4de3-85f4-9faa5eb273a3"
                );
                // add_room and delete_room send the same three fields and differ only in the
                // action value.
                json8.addProperty("target_room_id", "4311958b-7d3f-43bc-9114-09a248794f84");
                cviApi._3_setZone(json8, 10*1000,
                        new PrefixLogCallback( this,"Zone新增Room"));
                break;
            case "[編輯]Zone移除Room":
                JsonObject json9 = CommonUtils.buildJsonPair(
                        "action", "delete_room",
                        "zone_id", "c5e2e361-e95e-4de3-85f4-9faa5eb273a3"
                );
                json9.addProperty("target_room_id", "4311958b-7d3f-43bc-9114-09a248794f84");
                cviApi._3_setZone(json9, 10*1000,
                        new PrefixLogCallback( this,"Zone移除Room"));
                break;
            default:
                // Any tag without a case ends here, including any label added to buttonLabels
                // without a matching case.
                Toast.makeText(this, "未設定", Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * Appends one line to the on-screen log, picking red, blue or no colour from substrings of the
     * text.
     */
    public void printLog(String text) {
        // Copies the current log so the new line is appended. The log keeps growing until the
        // clear button empties it.
        SpannableStringBuilder spanStr = new SpannableStringBuilder(logView.getText());

        // The red test runs first, so "attach update" comes out red, not blue. Matching is
        // case-sensitive: "device Update" matches neither list and stays uncoloured.
        if(text.contains("onFailed")
                || text.contains("attach")
                || text.contains("detach")
        ) {
            // The newline is joined before the span is built, so the colour also covers the line
            // break.
            text = CommonUtils.concat(text, "\n");
            // Color.parseColor accepts colour names such as "red" as well as hex strings.
            int color = Color.parseColor("red");
            SpannableString spanString = new SpannableString(text);
            try {
                // The span runs from 0 to the full length, so the whole line is coloured.
                spanString.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
            spanStr.append(spanString);
        } else if(text.contains("onUpdate")
                || text.contains("update")
        ) {
            // Same steps as the red branch: add the newline, then colour the whole line blue.
            text = CommonUtils.concat(text, "\n");
            int color = Color.parseColor("blue");
            SpannableString spanString = new SpannableString(text);
            try {
                spanString.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
            spanStr.append(spanString);
        } else {
            // Uncoloured lines are appended without a span, followed by a newline.
            spanStr.append(text).append("\n");
        }

        try {
            // BufferType.SPANNABLE keeps the colour spans. If setText throws, the stack trace is
            // printed and the old text stays on screen.
            logView.setText(spanStr, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
