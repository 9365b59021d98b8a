/*
 * Shows the details of one bound device and runs its firmware update. onCreateView asks for the
 * device info using the "device_id" argument. The Device_getDeviceInfo reply arrives on EventBus
 * and fills the views. That reply also registers a status broadcast receiver and requests the
 * device status. Status broadcasts reach messageHandler, which turns the device's "ota_result"
 * code into an MQTT_updateDeviceFirmware report. The EventBus replies to those reports close the
 * shared loading dialog and show a toast. The start button first asks for confirmation, then shows
 * the loading dialog and sends "start". EventBus is registered from onStart to onStop, and the
 * receiver stays registered until onDestroy.
 */
package com.seltedor.opro9home.ui.main.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeviceUpdateInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The handler treats these four codes the same way and ignores any other msg.what. Only the
     * sender's device_id and the JSON in the "data" extra decide what happens.
     */
    public static final int MSG_LAST_STATE = -1;
    public static final int MSG_STATUS_UPDATE = 0;
    public static final int MSG_DEVICE_ATTACH = 1;
    public static final int MSG_DEVICE_DETACH = 2;

    /**
     * Created at most once, in subscriptionMQTTBroker, and only after a device has loaded. It
     * stays null if the info request never succeeded, which is why onDestroy checks it before
     * unregistering.
     */
    private DeviceStatusReceiver statusReceiver;
    private MainViewModel mainViewModel;
    /**
     * Kept as a field so the info reply can replace the generic tab title with the device's
     * display name and post the same object again.
     */
    private ToolBarState toolBarState;
    /**
     * Built on the first showAlertDialog call and reused after that. cancelAlertDialog only hides
     * it and never drops it.
     */
    private AlertDialog loadingDialog;

    private TextView deviceNameView;
    private TextView manufacturerView;
    private TextView modelView;
    private TextView serialNumberView;
    private TextView versionView;
    /**
     * Belongs to the loading dialog's inflated view, so it stays null until showAlertDialog first
     * runs.
     */
    private TextView progressText;
    private Button startUpdateButton;

    /**
     * An empty placeholder until the Device_getDeviceInfo onDone branch replaces it. The status
     * receiver is registered only after that replacement, so messageHandler always compares
     * against a loaded device.
     */
    private BindingDevice device = new BindingDevice();

    /**
     * DeviceStatusReceiver, created in subscriptionMQTTBroker, feeds this handler. Each message's
     * Bundle carries the sender's "device_id" and a JSON string under "data".
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DEVICE_ATTACH:
                case MSG_STATUS_UPDATE:
                case MSG_DEVICE_DETACH:
                case MSG_LAST_STATE:

                    // The broadcast id arrives without hyphens, so the stored id is stripped of
                    // them before comparing; for example "ab-12" matches "ab12".
                    String deviceID = msg.getData().getString("device_id");
                    // Every bound device's status is broadcast; only the shown device's counts.
                    if (!device.getDeviceID().replace("-", "").equals(deviceID)) {
                        break;
                    }
                    // The "data" string must hold a JSON object. Gson throws if it is malformed or
                    // is an array or primitive.
                    JsonObject subObject = JsonParser.parseString(msg.getData().getString("data")).getAsJsonObject();
                    if (subObject.has("ota_result")) {

                        // Codes 0 to 4 are only reported back here and do not close the dialog. It
                        // stays up until the matching MQTT_updateDeviceFirmware_* reply is handled
                        // in onEventMainThread.
                        int ota = subObject.get("ota_result").getAsInt();
                        switch (ota) {
                            // Update finished successfully
                            case 0: {

                                API.MQTT_updateDeviceFirmware(device, "success");

                                break;
                            }
                            // Device already runs the latest version
                            case 1: {
                                API.MQTT_updateDeviceFirmware(device, "last_version");

                                break;
                            }
                            // Update failed
                            case 2:
                            case 3:
                            case 4: {

                                API.MQTT_updateDeviceFirmware(device, "failed");

                                break;
                            }
                            // Update in progress
                            case 6: {

                                // When ota_progress is present nothing changes. A status without
                                // it shows the shared dialog, or just refreshes its text if it is
                                // already up.
                                if (!subObject.has("ota_progress")) {

                                    // The dialog shows here too when the update was under way
                                    // before this page opened.
                                    showAlertDialog(getString(R.string.tip_updating_firmware));

                                }

                                break;
                            }
                            // Any other code, including 5 and anything above 6, closes the loading
                            // dialog without reporting anything.
                            default: {

                                cancelAlertDialog();

                                break;
                            }
                        }

                    } else {

                        // A status with no ota_result, such as a plain online report, also closes
                        // any loading dialog that is still up.
                        cancelAlertDialog();
                    }

                    break;
                default:break;
            }

        }
    };

    /**
     * Cancel the loading alert dialog.
     */
    private void cancelAlertDialog() {
        // Only hides the dialog. The same instance and its progressText are reused by the next
        // showAlertDialog.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Show loading alert dialog.
     *
     * @param message message string.
     */
    private void showAlertDialog(String message) {

        // On the first call the dialog is built. Later calls skip this block and only swap the
        // message below.
        if (loadingDialog == null) {

            loadingDialog = new AlertDialog.Builder(getActivity()).create();

            @SuppressLint("InflateParams")
            View view = View.inflate(getActivity(), R.layout.view_loading,  null);

            progressText = view.findViewById(R.id.progressText);
            progressText.setText(message);

            loadingDialog.setView(view);

            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        // Repeats the text so that a reused dialog, whose view was built for an earlier message,
        // shows the new one.
        progressText.setText(message);
        loadingDialog.show();

        // The width is 80% of the physical screen width and is applied after show(). For example,
        // 1080 px gives (int)(864.0) = 864 px, and the height follows the content.
        int alertWidth = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.8);
        loadingDialog.getWindow().setLayout(alertWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Back and outside taps cannot close it. Only cancelAlertDialog, reached from a handler or
        // EventBus reply, removes it.
        loadingDialog.setCancelable(false);
    }

    /**
     * Show update firmware alert dialog.
     */
    private void showUpdateAlertDialog() {

        // Confirmation step. Nothing is sent to the device unless the positive button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_firmware_update));
        builder.setMessage(getString(R.string.text_update_firmware_confirm_question));

        builder.setPositiveButton(getString(R.string.text_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // The loading dialog goes up before the command is sent, so an onFailed reply to
                // MQTT_updateDeviceFirmware_start has a dialog to close.
                showAlertDialog(getString(R.string.tip_start_update_firmware));

                // 发送更新命令
                API.MQTT_updateDeviceFirmware(device, "start");

            }
        });

        builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        // AlertDialog.getButton returns null until the dialog has been shown, so the button
        // colours are set in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_warning));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_assist_icon));
            }
        });

        dialog.show();
    }

    /**
     * Subscription MQTT service to get device online/offline status.
     */
    private void subscriptionMQTTBroker() {

        // This runs after every successful info load. The guard keeps the registration to a single
        // receiver, while the status request below is sent every time.
        if (statusReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction(DeviceStatusReceiver.GET_STATUS_ACTION);
            filter.addAction(DeviceStatusReceiver.DEVICE_ATTACH_ACTION);
            filter.addAction(DeviceStatusReceiver.DEVICE_DETACH_ACTION);
            filter.addAction(DeviceStatusReceiver.UPDATE_STATUS_ACTION);

            statusReceiver = new DeviceStatusReceiver(messageHandler);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        // The answer comes back as a broadcast to messageHandler. If an update is already running
        // (ota_result 6), the answer reopens the loading dialog.
        API.MQTT_requestDeviceStatus(device);

    }

    @Override
    public String logTag() {

        return SettingsFragment.class.getSimpleName();
    }

    /**
     * 实现点击事件
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {

        // Only the start button gets this fragment as its listener, in onCreateView.
        switch (v.getId()) {

            case R.id.btn_device_start_update:

                showUpdateAlertDialog();


                break;
            default:
                break;
        }
    }

    /**
     * 创建 Fragment 视图时调用
     *
     * @param savedInstanceState  Bundle
     * @return                    View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_device_update_info, container, false);

        deviceNameView = root.findViewById(R.id.result_update_device_name);
        manufacturerView = root.findViewById(R.id.result_update_device_manufacturer);
        modelView = root.findViewById(R.id.result_update_device_model);
        serialNumberView = root.findViewById(R.id.result_update_device_serial_number);
        versionView = root.findViewById(R.id.result_update_device_version);
        startUpdateButton = root.findViewById(R.id.btn_device_start_update);

        //获取ViewModelProvider
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        //传递当前Fragment要展示的页面的状态
        toolBarState = new ToolBarState(getString(R.string.tab_title_device),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

        // Without arguments no info request is made, so no receiver is registered and the views
        // keep their inflated content.
        Bundle bundle = getArguments();
        if (bundle != null) {

            String deviceID = bundle.getString("device_id");

            // The id is passed on exactly as it was received. The answer arrives in
            // onEventMainThread under the title Device_getDeviceInfo.
            API.Device_getDeviceInfo(deviceID);
        }

        startUpdateButton.setOnClickListener(this);

        return root;
    }

    /**
     * 销毁时调用
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is non-null only if a device loaded, so unregistering an unregistered
        // receiver never happens here.
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
    }

    /**
     * EventBus 回调函数
     *
     * @param event CallbackEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false, priority = 0)
    public void onEventMainThread(CallbackEvent event) {
        // The title names the request and the status tells its stage. Only the titles and stages
        // listed below act; all others are ignored.
        String title = event.getTitle();
        switch (title) {

            case "Device_getDeviceInfo": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {
                        String result = event.getResult();
                        JsonObject obj = JsonParser.parseString(result).getAsJsonObject();
                        // Replaces the placeholder device. Every later status check and update
                        // command uses this instance.
                        device = JsonModel.getDeviceInfoResult(obj);

                        deviceNameView.setText(device.getDisplayName());
                        manufacturerView.setText("Acme Home");

                        String model = device.getModel();
                        // Maps the model id to a type label. Unknown ids leave the model view as
                        // inflated.
                        switch (model) {
                            // Light
                            case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08": {
                                modelView.setText(getString(R.string.text_device_type_light));
                                break;
                            }
                            // Outlet
                            case "109915fb-29a4-4713-8ae0-b544a17a8b1b": {
                                modelView.setText(getString(R.string.text_device_type_outlet));
                                break;
                            }
                            default:
                                break;
                        }

                        serialNumberView.setText(device.getSerial());
                        versionView.setText(device.getVersion());

                        // Enabled once a real device is loaded, since the update command is built
                        // from device.
                        startUpdateButton.setEnabled(true);
                        toolBarState.setTitle(device.getDisplayName());
                        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

                        // Must come after device is replaced, because both the receiver's
                        // filtering and the status request use it.
                        subscriptionMQTTBroker();

                        break;
                    }
                    case "onFailed": {
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    }
                    case "onUpdate": {
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            // A delivered start command leaves the dialog up. The device's later ota_result
            // broadcast decides how the update ends.
            case "MQTT_updateDeviceFirmware_start": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {
                        break;
                    }
                    case "onFailed": {

                        cancelAlertDialog();
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    }
                    case "onUpdate": {
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Each of the three outcome replies closes the dialog. On onDone it shows that
            // outcome's tip; on onFailed it shows the event's own message.
            case "MQTT_updateDeviceFirmware_success": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {

                        cancelAlertDialog();

                        Toast.makeText(getActivity(), getString(R.string.tip_update_firmware_success), Toast.LENGTH_SHORT).show();

                        break;
                    }
                    case "onFailed": {

                        cancelAlertDialog();

                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    }
                    case "onUpdate": {
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case "MQTT_updateDeviceFirmware_failed": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {

                        cancelAlertDialog();

                        Toast.makeText(getActivity(), getString(R.string.tip_update_firmware_failed), Toast.LENGTH_SHORT).show();

                        break;
                    }
                    case "onFailed": {

                        cancelAlertDialog();

                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    }
                    case "onUpdate": {
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case "MQTT_updateDeviceFirmware_last_version": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {

                        cancelAlertDialog();

                        Toast.makeText(getActivity(), getString(R.string.tip_update_device_latest_version), Toast.LENGTH_SHORT).show();

                        break;
                    }
                    case "onFailed": {

                        cancelAlertDialog();

                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    }
                    case "onUpdate": {
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * 启动 Fragment 时调用
     */
    @Override
    public void onStart() {
        super.onStart();

        // 在EventBus中注册Fragment
        EventBus.getDefault().register(this);
    }

    /**
     * 停止 Fragment 时调用
     */
    @Override
    public void onStop() {

        // Unregistered before super.onStop. Replies arriving while stopped are not delivered,
        // because the subscription is not sticky.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

}
