/*
 * Shows and drives the control panel for one bound smart-home device. onCreateView takes the
 * device id from the navigation arguments and shows the fallback panel. onResume asks the API for
 * the device info, and the EventBus callback then replaces bindingDevice, picks the panel for its
 * model, sets the toolbar, registers a DeviceStatusReceiver and requests status. Status broadcasts
 * reach statusHandler, which filters them by device id and copies JSON fields into the visible
 * panel's widgets, while switch, seek-bar and button actions go out through the API MQTT calls.
 * EventBus is registered only between onStart and onStop, and the receiver stays registered from
 * its first registration until onDestroy.
 */
package com.seltedor.opro9home.ui.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.content.Context;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.DeviceStatusReceiver;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.mvc.JsonModel;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is itself the click, checked-change and seek-bar listener for every widget, so each
 * callback dispatches on the view id. Any new control must be wired in onCreateView and get a case
 * in the matching callback.
 */
public class DeviceFragment  extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /*
    * OPRO 9 智慧家居 控制 Fragment
    * Controller : NavHostFragment （nav_host_fragment）
    * Container :  R.layout.fragment_device
    * */

    public static final int STATE_INVALID = -1;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_ERROR = 2;

    /**
     * deviceNameText shows the display name from the info result. brightnessText is the plain
     * bulb's percentage. whiteLightBrightnessText shows the percentage derived from the three-step
     * white light bar.
     */
    private TextView deviceNameText, brightnessText, whiteLightBrightnessText;

    /**
     * Looked up from the activity's nav host in onCreateView. It is used to open the room-change
     * and rename screens and to pop back after the device is removed.
     */
    private NavController navController;
    /**
     * Activity-scoped, so it is the same instance as for other fragments of the activity; it
     * supplies the focused room and receives the toolbar state.
     */
    private MainViewModel mainViewModel;
    // binding device
    private BindingDevice bindingDevice = new BindingDevice();

    // OutLet
    private LinearLayout outletLayout;
    /**
     * Shares the MQTT_power command path with unknownPowerSwitch in onCheckedChanged.
     */
    private Switch outletPowerSwitch;
    private TextView outletInUseText;
    private TextView voltageText;
    private TextView ampText;
    private TextView wattText;

    // Lightbulb
    private LinearLayout lightbulbLayout;
    private Switch lightPowerSwitch;
    /**
     * Enabled only while lightPowerSwitch is checked, and after an attach or detach message only
     * while the device is also online.
     */
    private SeekBar brightnessSeekBar;

    // Air Purifier
    private LinearLayout airQualityLayout;
    private LinearLayout whiteLightLayout;
    private LinearLayout lightIndicatorLayout;
    private LinearLayout airPurifierLayout; // 空氣清淨機
    private Switch whiteLightPowerSwitch,lightIndicatorPowerSwitch,whiteLightBreathSwitch,activeSwitch;
    private TextView pm25Text,fanSpeedText,timerText,airQualityText,waterStateText,purifierStateText;
    /**
     * The white light bar has positions 0, 1 and 2, shown as 0, 50 and 100 percent. The fan bar
     * has positions 0 to 3, which status reports fill from device values 0, 33, 66 and 99.
     */
    private SeekBar whiteLightBrightnessSeekBar,fanSpeedSeekBar;
    /**
     * The current mode is shown by swapping backgrounds and text colours, both when a button is
     * clicked and when an "auto" status arrives.
     */
    private Button manualButton,autoButton;
    /**
     * The bar position is a number of hours, except that position 13 shows text_none_stop instead
     * of an hour count.
     */
    private SeekBar timerSeekBar; // 時間計時器

    // Remove Device
    private Button removeButton;
    /**
     * Clickable rows that navigate away. ownedRoomLayout is disabled when the view model has no
     * focused room.
     */
    private LinearLayout renameLayout,ownedRoomLayout;
    private TextView ownedRoomText;
    private LinearLayout unknownLayout;
    private Switch unknownPowerSwitch;
    private String roomId = "";


    // control lightbulb
    private LinearLayout controlLightbulbLayout, controlSwitchLayout;
    private Switch controlLightbulbPowerSwitch, controlSwitchPowerSwitch;
    /**
     * Dragging this bar to 0 unchecks controlLightbulbPowerSwitch locally in onProgressChanged.
     */
    private SeekBar controlLightbulbSeekBar;
    private TextView lightbulbVoltageText, lightbulbAmpText, lightbulbWattText, lightbulbBrightnessText;
    private TextView switchVoltageText, switchAmpText, switchWattText;

    /**
     * Null until the first subscriptionMQTTBroker call, which registers it once. The null check
     * there keeps later info results from registering a second receiver; onDestroy unregisters it.
     */
    private DeviceStatusReceiver statusReceiver;
    /*
    * handler for the subscription message from MQTT.
    * get the message and update the device UI information from the status JSON
    * */
    private Handler statusHandler = new Handler() {
        // Runs for every broadcast the receiver forwards. Because the receiver stays registered
        // past onStop, status can still arrive and change widgets while the fragment is stopped.
        @Override
        public void handleMessage(Message msg) {
            // Example: a stored id "a1-b2" becomes "a1b2" and matches a broadcast device_id of
            // "a1b2"; any other id ends the method before parsing.
            String deviceId = msg.getData().getString("device_id");
            String data = msg.getData().getString("data");
            // Status of the other devices still subscribed is not for this panel. The broadcast
            // carries the id without dashes.
            if (!bindingDevice.getDeviceID().replace("-", "").equals(deviceId)) {
                return;
            }
            // data must parse as a JSON object, or Gson throws here before any widget changes.
            JsonObject jsonObject = JsonParser.parseString(data).getAsJsonObject();
            // The what codes come from DeviceStatusReceiver. -1 and 0 apply the payload directly.
            // 1 (attach) and 2 (detach) read "online", else take it from the code, and only apply
            // the payload when the device is online. Any other code is ignored.
            switch (msg.what) {
                case -1:
                case 0:
                    updateDeviceStatus(bindingDevice.getModel(),jsonObject);
                    break;
                case 1:
                case 2:
                    // Example: a detach (2) with no "online" key gives false, so the payload is
                    // not applied and the controls are disabled. An attach with {"online":false}
                    // is also treated as offline, because the key overrides the code.
                    boolean online = jsonObject.has("online") ? jsonObject.get("online").getAsBoolean() : msg.what == 1;
                    if (online){
                        updateDeviceStatus(bindingDevice.getModel(),jsonObject);
                    }
                    // The controls follow the online state by model, so they are disabled while
                    // the device is offline and enabled again when it comes back. The plain
                    // bulb's brightness bar also needs the bulb to be on (see updateDeviceStatus).
                    switch (bindingDevice.getModel()) {
                        case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                            outletPowerSwitch.setEnabled(online);
                            break;
                        case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08":
                            lightPowerSwitch.setEnabled(online);
                            brightnessSeekBar.setEnabled(online && lightPowerSwitch.isChecked());
                            break;
                        case "d294a1e0-45d2-4b40-9797-ed68ff8d523c":
                            activeSwitch.setEnabled(online);
                            whiteLightPowerSwitch.setEnabled(online);
                            whiteLightBreathSwitch.setEnabled(online);
                            lightIndicatorPowerSwitch.setEnabled(online);
                            break;
                        case "87bf601a-64a2-4af6-9fd8-787e75450d2d":
                            controlSwitchPowerSwitch.setEnabled(online);
                            break;
                        case "5eb32204-e8c7-463f-8b8b-7ce712210282":
                            controlLightbulbPowerSwitch.setEnabled(online);
                            controlLightbulbSeekBar.setEnabled(online);
                            break;
                        default:
                            unknownPowerSwitch.setEnabled(online);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Applies only the keys present, so a payload holding just "watt" changes only the watt
        // text. The model strings are the same ones onEventMainThread uses to choose the panel.
        // The setChecked calls here send no commands back, because onCheckedChanged acts only on
        // pressed switches.
        public void updateDeviceStatus(String modelType, JsonObject jsonObject) {
            switch (modelType) {
                // Outlet panel, shown by init_type_Outlet. Power drives the switch, outletinuse
                // becomes on/off text, and voltage, amp and watt are shown as float strings, so
                // 220 shows "220.0".
                case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                    if (jsonObject.has("power")){
                        boolean on = jsonObject.get("power").getAsBoolean();
                        outletPowerSwitch.setChecked(on);
                    }
                    if (jsonObject.has("outletinuse")){
                        boolean inUse = jsonObject.get("outletinuse").getAsBoolean();
                        outletInUseText.setText(inUse ? getString(R.string.text_on) : getString(R.string.text_off));
                    }
                    if (jsonObject.has("voltage")){
                        float voltage = jsonObject.get("voltage").getAsFloat();
                        voltageText.setText(String.valueOf(voltage));
                    }
                    if (jsonObject.has("amp")){
                        float amp = jsonObject.get("amp").getAsFloat();
                        ampText.setText(String.valueOf(amp));
                    }
                    if (jsonObject.has("watt")){
                        float watt = jsonObject.get("watt").getAsFloat();
                        wattText.setText(String.valueOf(watt));
                    }
                    break;
                // Plain bulb panel. "on" both checks the switch and enables the bar. brightness 40
                // sets the bar to 40 and the text to "40" followed by symbol_percent.
                case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08":
                    if (jsonObject.has("on")){
                        lightPowerSwitch.setChecked(jsonObject.get("on").getAsBoolean());
                        brightnessSeekBar.setEnabled(jsonObject.get("on").getAsBoolean());
                    }
                    if (jsonObject.has("brightness")){
                        brightnessText.setText(jsonObject.get("brightness").getAsInt() + getActivity().getString(R.string.symbol_percent));
                        brightnessSeekBar.setProgress(jsonObject.get("brightness").getAsInt());
                    }
                    break;
                // Air purifier panel, which carries the most keys; each is handled independently
                // of the others.
                case "d294a1e0-45d2-4b40-9797-ed68ff8d523c":
                    if (jsonObject.has("active")){
                        activeSwitch.setChecked(jsonObject.get("active").getAsBoolean());
                    }
                    if (jsonObject.has("power")){
                        whiteLightPowerSwitch.setChecked(jsonObject.get("power").getAsBoolean());
                    }
                    if (jsonObject.has("power_indicator")){
                        lightIndicatorPowerSwitch.setChecked(jsonObject.get("power_indicator").getAsBoolean());
                    }
                    if (jsonObject.has("breath")){
                        whiteLightBreathSwitch.setChecked(jsonObject.get("breath").getAsBoolean());
                    }
                    // State 0 to 2 picks its own text; any other value leaves state as "" and
                    // clears the label.
                    if (jsonObject.has("state")) {
                        String state = "";
                        switch (jsonObject.get("state").getAsInt()) {
                            case 0:
                                state = getString(R.string.text_air_purifier_state_0);
                                break;
                            case 1:
                                state = getString(R.string.text_air_purifier_state_1);
                                break;
                            case 2:
                                state = getString(R.string.text_air_purifier_state_2);
                                break;
                        }
                        purifierStateText.setText(state);
                    }
                    if (jsonObject.has("pm25")){
                        float pm25 = jsonObject.get("pm25").getAsFloat();
                        pm25Text.setText(pm25 + getString(R.string.text_pm2_5_unit));
                    }
                    // Only 0 shows text_water_change_0; every other value, including negatives,
                    // shows text_water_change_1.
                    if (jsonObject.has("water_change")){
                        if (jsonObject.get("water_change").getAsInt() == 0){
                            waterStateText.setText(R.string.text_water_change_0);
                        } else {
                            waterStateText.setText(R.string.text_water_change_1);
                        }
                    }
                    // Values 1 to 5 have their own text; 0, 6 or any other value falls to
                    // text_air_quality_0.
                    if (jsonObject.has("air_quality")){
                        String airQuality = "";
                        switch (jsonObject.get("air_quality").getAsInt()){
                            case 1:
                                airQuality = getString(R.string.text_air_quality_1);
                                break;
                            case 2:
                                airQuality = getString(R.string.text_air_quality_2);
                                break;
                            case 3:
                                airQuality = getString(R.string.text_air_quality_3);
                                break;
                            case 4:
                                airQuality = getString(R.string.text_air_quality_4);
                                break;
                            case 5:
                                airQuality = getString(R.string.text_air_quality_5);
                                break;
                            default:
                                airQuality = getString(R.string.text_air_quality_0);
                                break;
                        }
                        airQualityText.setText(airQuality);
                    }
                    // Same styling as the btn_manual and btn_auto clicks. 0 highlights manual, 1
                    // highlights auto, and any other value leaves the buttons as they were.
                    if (jsonObject.has("auto")){
                        switch (jsonObject.get("auto").getAsInt()) {
                            case 0:
                                manualButton.setBackgroundResource(R.drawable.round_btn_selected);
                                autoButton.setBackgroundResource(R.drawable.round_btn_no_selected);
                                manualButton.setTextColor(getResources().getColor(R.color.color_white));
                                autoButton.setTextColor(getResources().getColor(R.color.color_assist_button));
                                break;
                            case 1:
                                manualButton.setBackgroundResource(R.drawable.round_btn_no_selected);
                                autoButton.setBackgroundResource(R.drawable.round_btn_selected);
                                manualButton.setTextColor(getResources().getColor(R.color.color_assist_button));
                                autoButton.setTextColor(getResources().getColor(R.color.color_white));
                                break;
                        }
                    }
                    // Device values map to bar steps; for example 66 sets progress 2 and the
                    // medium-speed text. A value such as 50 matches no case and leaves both bar
                    // and text unchanged.
                    if (jsonObject.has("fan_speed")){
                        switch (jsonObject.get("fan_speed").getAsInt()) {
                            case 0:
                                fanSpeedSeekBar.setProgress(0);
                                fanSpeedText.setText(getString(R.string.text_fan_stop));
                                break;
                            case 33:
                                fanSpeedSeekBar.setProgress(1);
                                fanSpeedText.setText(getString(R.string.text_fan_slow_speed));
                                break;
                            case 66:
                                fanSpeedSeekBar.setProgress(2);
                                fanSpeedText.setText(getString(R.string.text_fan_medium_speed));
                                break;
                            case 99:
                                fanSpeedSeekBar.setProgress(3);
                                fanSpeedText.setText(getString(R.string.text_fan_fast_speed));
                                break;
                        }
                    }
                    // The value goes straight into the bar. 8 shows "8" plus text_hour, while 13
                    // shows text_none_stop.
                    if (jsonObject.has("timer")){
                        int timer = jsonObject.get("timer").getAsInt();
                        timerSeekBar.setProgress(timer);
                        if (timer != 13){
                            timerText.setText(timer + getString(R.string.text_hour));
                        } else {
                            timerText.setText(getString(R.string.text_none_stop));
                        }
                    }
                    // 0, 50 and 100 map to positions 0, 1 and 2. Any other value, such as 75,
                    // keeps progress 0 and an empty number, so the label shows only
                    // symbol_percent.
                    if (jsonObject.has("brightness")){
                        int progress = 0;
                        String brightness = "";
                        switch (jsonObject.get("brightness").getAsInt()){
                            case 0:
                                progress = 0;
                                brightness = "0";
                                break;
                            case 50:
                                progress = 1;
                                brightness = "50";
                                break;
                            case 100:
                                progress = 2;
                                brightness = "100";
                                break;
                        }
                        whiteLightBrightnessSeekBar.setProgress(progress);
                        whiteLightBrightnessText.setText(CommonUtils.newBuilder(brightness).append(getString(R.string.symbol_percent))
                        .toString());
                    }
                    break;
                // Control switch panel. Here "power" is a wattage shown as text, not an on/off
                // flag as on the outlet; "current" fills the amp text.
                case "87bf601a-64a2-4af6-9fd8-787e75450d2d":
                    if (jsonObject.has("on")){
                        controlSwitchPowerSwitch.setChecked(jsonObject.get("on").getAsBoolean());
                    }
                    if (jsonObject.has("current")){
                        switchAmpText.setText(String.valueOf(jsonObject.get("current").getAsFloat()));
                    }
                    if (jsonObject.has("power")){
                        switchWattText.setText(String.valueOf(jsonObject.get("power").getAsFloat()));
                    }
                    if (jsonObject.has("voltage")){
                        switchVoltageText.setText(String.valueOf(jsonObject.get("voltage").getAsFloat()));
                    }
                    break;
                // Metered bulb panel, with the same electrical keys as the control switch plus
                // brightness, which goes straight into the bar and label.
                case "5eb32204-e8c7-463f-8b8b-7ce712210282":
                    if (jsonObject.has("on")){
                        controlLightbulbPowerSwitch.setChecked(jsonObject.get("on").getAsBoolean());
                    }
                    if (jsonObject.has("current")){
                        lightbulbAmpText.setText(String.valueOf(jsonObject.get("current").getAsFloat()));
                    }
                    if (jsonObject.has("power")){
                        lightbulbWattText.setText(String.valueOf(jsonObject.get("power").getAsFloat()));
                    }
                    if (jsonObject.has("voltage")){
                        lightbulbVoltageText.setText(String.valueOf(jsonObject.get("voltage").getAsFloat()));
                    }
                    if (jsonObject.has("brightness")){
                        int brightness = jsonObject.get("brightness").getAsInt();
                        controlLightbulbSeekBar.setProgress(brightness);
                        lightbulbBrightnessText.setText(brightness + getString(R.string.symbol_percent));
                    }
                    break;
                // Unrecognised models only read "power" into the fallback switch.
                default:
                    if (jsonObject.has("power")){
                        unknownPowerSwitch.setChecked(jsonObject.get("power").getAsBoolean());
                    }
                    break;
            }
        }
    };

    /*
     * init View with binding layout
     * */
    private void initView(View root) {
        // These lookups must run before any init_type_* call or listener wiring, since those
        // dereference the fields directly; each id must exist in fragment_device.
        renameLayout = root.findViewById(R.id.layout_device_rename);
        ownedRoomLayout = root.findViewById(R.id.layout_owned_room);
        deviceNameText = root.findViewById(R.id.result_device_name);
        ownedRoomText = root.findViewById(R.id.owned_room);
        outletPowerSwitch = root.findViewById(R.id.outlet_powerSwitch);
        outletLayout = root.findViewById(R.id.layout_outlet);
        outletInUseText = root.findViewById(R.id.result_outletinuse);
        voltageText = root.findViewById(R.id.result_voltage);
        ampText = root.findViewById(R.id.result_amp);
        wattText = root.findViewById(R.id.result_watt);
        lightbulbLayout = root.findViewById(R.id.layout_lightbulb);
        lightPowerSwitch = root.findViewById(R.id.light_powerSwitch);
        brightnessText = root.findViewById(R.id.result_brightness);
        brightnessSeekBar = root.findViewById(R.id.seek_bar_brightness);
        airQualityLayout = root.findViewById(R.id.layout_air_quality);
        whiteLightLayout = root.findViewById(R.id.layout_white_light);
        lightIndicatorLayout = root.findViewById(R.id.layout_light_indicator);
        airPurifierLayout = root.findViewById(R.id.layout_air_purifier);
        fanSpeedText = root.findViewById(R.id.result_rotation_speed);
        timerText = root.findViewById(R.id.result_time);
        airQualityText = root.findViewById(R.id.result_air_quality);
        pm25Text = root.findViewById(R.id.result_pm2_5_density);
        waterStateText = root.findViewById(R.id.result_state_of_water);
        purifierStateText = root.findViewById(R.id.result_state_of_air_purifier);
        whiteLightBrightnessText = root.findViewById(R.id.result_white_light_brightnes);
        activeSwitch = root.findViewById(R.id.activeSwitch);
        whiteLightPowerSwitch = root.findViewById(R.id.whitelight_powerSwitch);
        lightIndicatorPowerSwitch = root.findViewById(R.id.light_indicator_powerSwitch);
        whiteLightBreathSwitch = root.findViewById(R.id.whitelight_breathSwitch);
        fanSpeedSeekBar = root.findViewById(R.id.seek_bar_rotation_speed);
        timerSeekBar = root.findViewById(R.id.seek_bar_time);
        whiteLightBrightnessSeekBar = root.findViewById(R.id.whitelight_brightnesSeekBar);
        manualButton = root.findViewById(R.id.btn_manual);
        autoButton = root.findViewById(R.id.btn_auto);
        unknownLayout = root.findViewById(R.id.layout_unknow);
        unknownPowerSwitch = root.findViewById(R.id.unknow_powerSwitch);
        removeButton =  root.findViewById(R.id.btn_remove_the_device);
        // control lightbulb
        controlLightbulbLayout = root.findViewById(R.id.layout_control_lightbulb);
        controlLightbulbPowerSwitch = root.findViewById(R.id.control_lightbulb_powerSwitch);
        controlLightbulbSeekBar = root.findViewById(R.id.control_lightbulb_seekbar);
        lightbulbVoltageText = root.findViewById(R.id.control_lightbulb_result_voltage);
        lightbulbAmpText = root.findViewById(R.id.control_lightbulb_result_amp);
        lightbulbWattText = root.findViewById(R.id.control_lightbulb_result_watt);
        lightbulbBrightnessText = root.findViewById(R.id.control_lightbulb_result_brightness);
        // control switch
        controlSwitchLayout = root.findViewById(R.id.layout_control_switch);
        switchVoltageText = root.findViewById(R.id.control_switch_result_voltage);
        switchAmpText = root.findViewById(R.id.control_switch_result_amp);
        switchWattText = root.findViewById(R.id.control_switch_result_watt);
        controlSwitchPowerSwitch = root.findViewById(R.id.control_switch_powerSwitch);
    }

    /*
    * Layout Part
    * */
    private void init_type_AirPurifier() {
        // Every init_type_* method sets all nine layout groups, so in whatever order they are
        // called exactly their own panel ends up visible. A new group must be added to all six
        // methods. The air purifier is the only panel made of several groups.
        outletLayout.setVisibility(View.GONE);
        lightbulbLayout.setVisibility(View.GONE);
        airQualityLayout.setVisibility(View.VISIBLE);
        whiteLightLayout.setVisibility(View.VISIBLE);
        lightIndicatorLayout.setVisibility(View.VISIBLE);
        airPurifierLayout.setVisibility(View.VISIBLE);
        unknownLayout.setVisibility(View.GONE);
        controlLightbulbLayout.setVisibility(View.GONE);
        controlSwitchLayout.setVisibility(View.GONE);
    }
    /**
     * Shows only the plain bulb group.
     */
    private void init_type_Lightbulb() {
        outletLayout.setVisibility(View.GONE);
        lightbulbLayout.setVisibility(View.VISIBLE);
        airQualityLayout.setVisibility(View.GONE);
        whiteLightLayout.setVisibility(View.GONE);
        lightIndicatorLayout.setVisibility(View.GONE);
        airPurifierLayout.setVisibility(View.GONE);
        unknownLayout.setVisibility(View.GONE);
        controlLightbulbLayout.setVisibility(View.GONE);
        controlSwitchLayout.setVisibility(View.GONE);
    }
    /**
     * Shows only the outlet group.
     */
    private void init_type_Outlet() {
        outletLayout.setVisibility(View.VISIBLE);
        lightbulbLayout.setVisibility(View.GONE);
        airQualityLayout.setVisibility(View.GONE);
        whiteLightLayout.setVisibility(View.GONE);
        lightIndicatorLayout.setVisibility(View.GONE);
        airPurifierLayout.setVisibility(View.GONE);
        unknownLayout.setVisibility(View.GONE);
        controlLightbulbLayout.setVisibility(View.GONE);
        controlSwitchLayout.setVisibility(View.GONE);
    }
    /**
     * Shows controlLightbulbLayout, the panel with voltage, amp, watt and brightness for the
     * metered bulb model.
     */
    private void init_type_ControlBox_Meter(){
        outletLayout.setVisibility(View.GONE);
        lightbulbLayout.setVisibility(View.GONE);
        airQualityLayout.setVisibility(View.GONE);
        whiteLightLayout.setVisibility(View.GONE);
        lightIndicatorLayout.setVisibility(View.GONE);
        airPurifierLayout.setVisibility(View.GONE);
        unknownLayout.setVisibility(View.GONE);
        controlLightbulbLayout.setVisibility(View.VISIBLE);
        controlSwitchLayout.setVisibility(View.GONE);
    }
    /**
     * Shows controlSwitchLayout, the control switch panel with its power switch and electrical
     * readings.
     */
    private void init_type_ControlBox_Switch() {
        outletLayout.setVisibility(View.GONE);
        lightbulbLayout.setVisibility(View.GONE);
        airQualityLayout.setVisibility(View.GONE);
        whiteLightLayout.setVisibility(View.GONE);
        lightIndicatorLayout.setVisibility(View.GONE);
        airPurifierLayout.setVisibility(View.GONE);
        unknownLayout.setVisibility(View.GONE);
        controlLightbulbLayout.setVisibility(View.GONE);
        controlSwitchLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Used in onCreateView before the model is known, and again for models no case recognises.
     */
    private void init_type_Unknow() {
        outletLayout.setVisibility(View.GONE);
        lightbulbLayout.setVisibility(View.GONE);
        airQualityLayout.setVisibility(View.GONE);
        whiteLightLayout.setVisibility(View.GONE);
        lightIndicatorLayout.setVisibility(View.GONE);
        airPurifierLayout.setVisibility(View.GONE);
        unknownLayout.setVisibility(View.VISIBLE);
        controlLightbulbLayout.setVisibility(View.GONE);
        controlSwitchLayout.setVisibility(View.GONE);
    }

    /*
    * Alert Dialog for the removing the device
    * */
    private void showDeleteAlertDialog() {
        // The confirmation text is the question string, a space, the device's display name and
        // "?".
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_remove_the_device));
        builder.setMessage(getString(R.string.text_remove_device_confirm_question) + " " + bindingDevice.getDisplayName() + "?");
        builder.setPositiveButton(getString(R.string.text_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unbinding is asynchronous. The dialog closes at once, and success or failure
                // comes back as a "Device_unbindingDevice" event in onEventMainThread.
                String deviceId = bindingDevice.getDeviceID();
                API.Device_unbindingDevice(deviceId);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        // The buttons are coloured in the show listener because AlertDialog.getButton returns null
        // until the dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_warning));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_assist_icon));
            }
        });
        alertDialog.show();
    }

    /*
     * API Part
     * 接收 MQTT Broker 的設備狀態資訊
     * */
    private void subscriptionMQTTBroker(){
        // Registers the receiver only on the first call. Later info results, one per onResume,
        // skip straight to the status request.
        if (statusReceiver == null){
            IntentFilter filter = new IntentFilter();
            filter.addAction(DeviceStatusReceiver.GET_STATUS_ACTION);
            filter.addAction(DeviceStatusReceiver.DEVICE_ATTACH_ACTION);
            filter.addAction(DeviceStatusReceiver.DEVICE_DETACH_ACTION);
            filter.addAction(DeviceStatusReceiver.UPDATE_STATUS_ACTION);

            // The receiver turns the four filtered actions into messages for statusHandler, with
            // the what codes handled there.
            statusReceiver = new DeviceStatusReceiver(statusHandler);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            getActivity().registerReceiver(statusReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // Runs on every call; the reply comes back through the receiver rather than as a return
        // value.
        API.MQTT_requestDeviceStatus(bindingDevice);
    }

    /**
     * Returns the simple class name, "DeviceFragment".
     */
    @Override
    public String logTag() {
        return DeviceFragment.class.getSimpleName();
    }

    /**
     * Maps each switch to its command. Outlet and unknown use MQTT_power; plain bulb, metered bulb
     * and control switch use MQTT_on; the white light switch uses the boolean form of
     * MQTT_white_brightness.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only touches send commands. setChecked calls from status updates or from seek bars, such
        // as unchecking the bulb at brightness 0, change the switch silently, so device reports
        // are not echoed back as commands.
        if (compoundButton.isPressed()){
            switch (compoundButton.getId()) {
                case R.id.outlet_powerSwitch:
                case R.id.unknow_powerSwitch:
                    API.MQTT_power(bindingDevice, isChecked);
                    break;
                // The bar is enabled or disabled locally at once, before the device confirms the
                // new state.
                case R.id.light_powerSwitch:
                    brightnessSeekBar.setEnabled(isChecked);
                    API.MQTT_on(bindingDevice, isChecked);
                    break;
                case R.id.control_lightbulb_powerSwitch:
                    API.MQTT_on(bindingDevice, isChecked);
                    break;
                case R.id.control_switch_powerSwitch:
                    API.MQTT_on(bindingDevice, isChecked);
                    break;
                case R.id.light_indicator_powerSwitch:
                    API.MQTT_light_indicator(bindingDevice, isChecked);
                    break;
                case R.id.whitelight_powerSwitch:
                    API.MQTT_white_brightness(bindingDevice, isChecked);
                    break;
                case R.id.whitelight_breathSwitch:
                    API.MQTT_breath(bindingDevice, isChecked);
                    break;
                case R.id.activeSwitch:
                    API.MQTT_active(bindingDevice, isChecked);
                    break;
            }
        }
    }

    /**
     * Handles the two navigation rows, the manual and auto mode buttons and the remove button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Room change passes only the device id; rename also passes the current display name.
            case R.id.layout_owned_room:
                Bundle bundle = new Bundle();
                bundle.putString("device_id", bindingDevice.getDeviceID());
                navController.navigate(R.id.action_navigation_device_to_device_change_room,bundle);
                break;
            case R.id.layout_device_rename:
                bundle = new Bundle();
                bundle.putString("device_id", bindingDevice.getDeviceID());
                bundle.putString("display_name", bindingDevice.getDisplayName());
                navController.navigate(R.id.action_navigation_device_to_navigation_device_edit,bundle);
                break;
            // The highlight is applied before the device confirms. MQTT_auto gets 0 for manual and
            // 1 for auto, the same values read from "auto" in updateDeviceStatus.
            case R.id.btn_manual:
                manualButton.setBackgroundResource(R.drawable.round_btn_selected);
                autoButton.setBackgroundResource(R.drawable.round_btn_no_selected);
                manualButton.setTextColor(getResources().getColor(R.color.color_white));
                autoButton.setTextColor(getResources().getColor(R.color.color_assist_button));
                API.MQTT_auto(bindingDevice, 0);
                break;
            case R.id.btn_auto:
                manualButton.setBackgroundResource(R.drawable.round_btn_no_selected);
                autoButton.setBackgroundResource(R.drawable.round_btn_selected);
                manualButton.setTextColor(getResources().getColor(R.color.color_assist_button));
                autoButton.setTextColor(getResources().getColor(R.color.color_white));
                API.MQTT_auto(bindingDevice, 1);
                break;
            // Removal always goes through the confirmation dialog rather than unbinding directly.
            case R.id.btn_remove_the_device:
                showDeleteAlertDialog();
                break;
        }
    }

    /**
     * The order matters: views are bound first, then the fallback panel is shown until the info
     * result picks the real one, and listeners are attached last.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The controller comes from the activity's nav host rather than from this fragment's own
        // view.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_device, container, false);
        initView(root);
        init_type_Unknow();
        // Scoped to the activity, so the focused room set elsewhere in the activity is visible
        // here.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        //  從跳轉 FragmentDevice 取得參數
        Bundle bundle = getArguments();
        // Without arguments the device id stays whatever BindingDevice starts with, and onResume
        // requests info only when it is not null.
        if (bundle != null) {
            String deviceID = bundle.getString("device_id");
            bindingDevice.setDeviceID(deviceID);
            // The room row shows the focused room. With no focused room it is disabled, so touches
            // on it do not open the room-change screen.
            if (mainViewModel.getForcusRoom() != null){
                ownedRoomText.setText(mainViewModel.getForcusRoom().getRoomDisplayName());
                roomId = mainViewModel.getForcusRoom().getRoomId();
            } else {
                ownedRoomLayout.setEnabled(false);
            }
        }

        renameLayout.setOnClickListener(this);
        ownedRoomLayout.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        // All switches share onCheckedChanged and all seek bars share onProgressChanged and
        // onStopTrackingTouch.
        outletPowerSwitch.setOnCheckedChangeListener(this);
        lightPowerSwitch.setOnCheckedChangeListener(this);
        lightIndicatorPowerSwitch.setOnCheckedChangeListener(this);
        whiteLightPowerSwitch.setOnCheckedChangeListener(this);
        whiteLightBreathSwitch.setOnCheckedChangeListener(this);
        activeSwitch.setOnCheckedChangeListener(this);
        unknownPowerSwitch.setOnCheckedChangeListener(this);
        controlSwitchPowerSwitch.setOnCheckedChangeListener(this);
        controlLightbulbPowerSwitch.setOnCheckedChangeListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        fanSpeedSeekBar.setOnSeekBarChangeListener(this);
        timerSeekBar.setOnSeekBarChangeListener(this);
        whiteLightBrightnessSeekBar.setOnSeekBarChangeListener(this);
        controlLightbulbSeekBar.setOnSeekBarChangeListener(this);
        return root;
    }

    /**
     * Unregisters the receiver from subscriptionMQTTBroker. If the info result never arrived,
     * statusReceiver is still null and there is nothing to unregister.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, so widgets are updated directly. Events
     * arrive only between onStart and onStop; unmatched titles and "onUpdate" statuses are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent callbackEvent) {
        switch (callbackEvent.getTitle()) {
            case "Device_unbindingDevice":
                switch (CommonUtils.getEventStatus(callbackEvent)) {
                    case "onDone":
                        Toast.makeText(getActivity(),getString(R.string.text_remove_device_success),Toast.LENGTH_SHORT).show();
                        // The device is gone after a successful unbind, so the panel closes by
                        // popping back.
                        navController.popBackStack();
                        break;
                    case "onUpdate":
                        break;
                    case "onFailed":
                        CommonUtils.showToast(callbackEvent, getActivity(), Toast.LENGTH_SHORT);
                        break;
                }
                break;
            case "Device_getDeviceInfo":
                switch (CommonUtils.getEventStatus(callbackEvent)) {
                    case "onDone":
                        // Replaces the whole bindingDevice. The handler and listeners read the
                        // field on each use, so they see the new instance.
                        bindingDevice = JsonModel.getDeviceInfoResult(JsonParser.parseString(callbackEvent.getResult()).getAsJsonObject());
                        String title = getString(R.string.text_device_type_unknown);
                        // The model picks both the toolbar title and the panel; an unrecognised
                        // model keeps the unknown title and the fallback panel.
                        switch (bindingDevice.getModel()) {
                            case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                                title = getString(R.string.text_device_type_outlet);
                                init_type_Outlet();
                                break;
                            case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08":
                                title = getString(R.string.text_device_type_light);
                                init_type_Lightbulb();
                                break;
                            case "d294a1e0-45d2-4b40-9797-ed68ff8d523c":
                                title = getString(R.string.text_device_type_air_washer_fan);
                                init_type_AirPurifier();
                                break;
                            case "87bf601a-64a2-4af6-9fd8-787e75450d2d":
                                title = getString(R.string.text_device_type_control_switch);
                                init_type_ControlBox_Switch();
                                break;
                            case "5eb32204-e8c7-463f-8b8b-7ce712210282":
                                title = getString(R.string.text_device_type_control_meter);
                                init_type_ControlBox_Meter();
                                break;
                            default:
                                // unknow type
                                init_type_Unknow();
                                break;
                        }
                        // The toolbar is shown with a back action and the type title.
                        mainViewModel.getToolBarStateMutableLiveData().setValue(new ToolBarState(title,
                                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE));
                        deviceNameText.setText(bindingDevice.getDisplayName());
                        // Subscription must follow the model being set, because statusHandler
                        // switches on the model string. Each resume leads to a new info result and
                        // so a new status request.
                        subscriptionMQTTBroker();
                        break;
                    case "onUpdate":
                        break;
                    case "onFailed":
                        CommonUtils.showToast(callbackEvent, getActivity(), Toast.LENGTH_SHORT);
                        break;
                }
                break;
        }
    }

    /**
     * Only labels change while the bar moves; commands go out in onStopTrackingTouch. fromUser is
     * not checked, so setProgress calls from status updates rewrite the same labels.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seek_bar_brightness:
                // The number is followed directly by symbol_percent, for example 40 then the
                // symbol.
                brightnessText.setText(String.format(Locale.CHINESE,"%d%s",
                        progress, getString(R.string.symbol_percent)));
                break;
            case R.id.control_lightbulb_seekbar:
                lightbulbBrightnessText.setText(String.format(Locale.CHINESE,"%d%s",
                        progress, getString(R.string.symbol_percent)));
                // Reaching 0 unchecks the metered bulb's switch locally; since the switch is not
                // pressed, no power command is sent.
                if (progress == 0){
                    controlLightbulbPowerSwitch.setChecked(false);
                }
                break;
            // Same step-to-text mapping as onStopTrackingTouch and the fan_speed status: 0 stop, 1
            // slow, 2 medium, 3 fast.
            case R.id.seek_bar_rotation_speed:
                switch (progress) {
                    case 0:
                        fanSpeedText.setText(getString(R.string.text_fan_stop));
                        break;
                    case 1:
                        fanSpeedText.setText(getString(R.string.text_fan_slow_speed));
                        break;
                    case 2:
                        fanSpeedText.setText(getString(R.string.text_fan_medium_speed));
                        break;
                    case 3:
                        fanSpeedText.setText(getString(R.string.text_fan_fast_speed));
                        break;
                }
                break;
            // Position 13 shows text_none_stop; any other position shows the hour count.
            case R.id.seek_bar_time:
                if (progress != 13) {
                    timerText.setText(progress + getString(R.string.text_hour));
                } else {
                    timerText.setText(getString(R.string.text_none_stop));
                }
                break;
            // Positions 0, 1 and 2 are shown as 0, 50 and 100 percent; position 1 shows 50.
            case R.id.whitelight_brightnesSeekBar:
                int brightness = 0;
                switch (progress) {
                    case 0:
                        brightness = 0;
                        break;
                    case 1:
                        brightness = 50;
                        break;
                    case 2:
                        brightness = 100;
                        break;
                }
                whiteLightBrightnessText.setText(String.format(Locale.CHINESE,"%d%s",
                        brightness, getString(R.string.symbol_percent)));
                break;
        }
    }

    /**
     * Runs on every resume, so the panel is refreshed after returning from the rename or room
     * screens; it is skipped when no device id was given.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (bindingDevice.getDeviceID() != null) {
            API.Device_getDeviceInfo(bindingDevice.getDeviceID());
        }
    }

    /**
     * Registers for the API callback events handled in onEventMainThread.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters before super.onStop, so results arriving while stopped are not handled; the next
     * onResume requests the info again.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Nothing is needed when a drag starts; labels follow in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends one command per drag, at release, using the bar's final position.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        switch (seekBar.getId()) {
            case R.id.seek_bar_brightness:
                brightnessText.setText(String.format(Locale.CHINESE,"%d%s", progress, getString(R.string.symbol_percent)));
                // The plain bulb's switch follows the brightness, unchecked at 0 and checked
                // otherwise; being unpressed, it sends no MQTT_on.
                lightPowerSwitch.setChecked(progress != 0);
                API.MQTT_brightness(bindingDevice, progress);
                break;
            case R.id.seek_bar_rotation_speed:
                switch (progress) {
                    case 0:
                        fanSpeedText.setText(getString(R.string.text_fan_stop));
                        break;
                    case 1:
                        fanSpeedText.setText(getString(R.string.text_fan_slow_speed));
                        break;
                    case 2:
                        fanSpeedText.setText(getString(R.string.text_fan_medium_speed));
                        break;
                    case 3:
                        fanSpeedText.setText(getString(R.string.text_fan_fast_speed));
                        break;
                }
                // Sends the bar position 0 to 3, while status reports map 0, 33, 66 and 99 onto
                // those same positions.
                API.MQTT_fan_speed(bindingDevice, progress);
                break;
            case R.id.seek_bar_time:
                if (progress != 13) {
                    timerText.setText(progress + getString(R.string.text_hour));
                } else {
                    timerText.setText(getString(R.string.text_none_stop));
                }
                // Sends the position as hours, including 13.
                API.MQTT_timer(bindingDevice, progress);
                break;
            case R.id.whitelight_brightnesSeekBar:
                int brightness = 0;
                switch (progress) {
                    case 0:
                        brightness = 0;
                        break;
                    case 1:
                        brightness = 50;
                        break;
                    case 2:
                        brightness = 100;
                        break;
                }
                whiteLightBrightnessText.setText(String.format(Locale.CHINESE,"%d%s",
                        brightness, getString(R.string.symbol_percent)));
                // The white light switch follows the bar, unchecked only at position 0;
                // MQTT_white_brightness here gets the position 0 to 2 through its int form, unlike
                // the boolean sent by the switch.
                whiteLightPowerSwitch.setChecked(progress != 0);
                API.MQTT_white_brightness(bindingDevice, progress);
                break;
            case R.id.control_lightbulb_seekbar:
                // Sends the raw progress; the power switch was already unchecked by
                // onProgressChanged when it reached 0.
                API.MQTT_brightness(bindingDevice, progress);
                break;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        // The bar starts enabled only if the switch is already checked, before any status has
        // arrived.
        brightnessSeekBar.setEnabled(lightPowerSwitch.isChecked());
    }
}
