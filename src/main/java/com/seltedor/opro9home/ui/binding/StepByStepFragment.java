/*
 * Guides the user through adding a device in two steps. First, the home Wi-Fi name, password,
 * device SSID and PIN code are handed to the device. Second, the home network is scanned for
 * unbound devices, and one is bound by tapping it. Clicks start the work through API calls, whose
 * progress comes back as CallbackEvent objects on the main thread through EventBus while the
 * fragment is started. On Android 10 and later the user is first sent to the system Wi-Fi panel,
 * and onActivityResult checks the connected SSID before going on. A successful bind, followed by
 * an optional room move taken from the shared view model, finishes the activity with RESULT_OK.
 */
package com.seltedor.opro9home.ui.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.mvc.JsonModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own click listener for the inputs and buttons and its own item listener for
 * the device list, so onClick has to dispatch on the view id.
 */
public class StepByStepFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes for the Wi-Fi panel; onActivityResult uses them to tell whether the user was
     * sent to join the device's network (3) or the home network (4).
     */
    private final int requestCodeSetupWifi = 3;
    private final int requestCodeScanWifi = 4;

    /**
     * Taken from the activity's ViewModelProvider, so values set on other screens of the same
     * activity (device SSID, home SSID, PIN code, target room) are shared with this fragment.
     */
    private AddDeviceViewModel viewModel;

    private NavController navController;

    private TextInputEditText deviceSsidInput;
    private TextInputEditText homeWifiInput;
    private TextInputEditText wifiPasswordInput;
    private TextInputEditText pinCodeInput;
    private ImageView selectDeviceButton;
    private ImageView selectWifiButton;
    private Button setupWifiButton;
    private Button scanDeviceButton;
    private ListView unboundListView;
    /**
     * One loading dialog is shared by both show methods. It is created on first use and afterwards
     * only cancelled and shown again, so later messages just replace the text in progressTextView.
     */
    private AlertDialog loadingDialog;

    private BonjourDevice selectedDevice;

    private DeviceAdapter deviceAdapter;

    private TextView progressTextView;

    /**
     * Filled from the inputs on a setup click and again when the Wi-Fi panel returns; the success
     * toast for Device_deviceEnterNetWork reads deviceSsid from here. pinCode starts as "" rather
     * than null.
     */
    private String homeSsid;
    private String wifiPassword;
    private String deviceSsid;
    private String pinCode = "";

    @Override
    public String logTag() {
        return StepByStepFragment.class.getSimpleName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // WifiManager reports the SSID wrapped in double quotes when it is a plain name, so the
        // quotes are stripped before it is compared with the typed names; for example
        // "\"HomeNet\"" becomes "HomeNet".
        String connectedSsid = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");

        // All four values are re-read from the inputs here, since a fragment recreated while the
        // user was in the Wi-Fi panel has lost those captured by the last setup click.
        homeSsid = homeWifiInput.getText().toString();
        deviceSsid = deviceSsidInput.getText().toString();
        wifiPassword = wifiPasswordInput.getText().toString();
        pinCode = pinCodeInput.getText().toString();

        // resultCode is not checked; the only thing that matters is whether the phone is now on
        // the expected network.
        switch (requestCode) {
            case requestCodeSetupWifi:
                // Setup is attempted only when the phone is connected to the network named in the
                // device SSID input. Otherwise a toast names the network to join, and nothing is
                // sent.
                if (connectedSsid.equals(deviceSsid)) {
                    // On a true return the loading dialog stays up while Device_deviceEnterNetWork
                    // events report progress; on a false return the setup button is re-enabled at
                    // once.
                    if (API.Device_deviceEnterNetWork(
                            homeSsid,
                            wifiPassword,
                            deviceSsid,
                            pinCode)
                    ) {
                        showAlertDialog(getString(R.string.tip_setting_home_wifi));
                    } else {
                        setupWifiButton.setEnabled(true);
                    }
                } else {
                    Toast.makeText(getActivity(), String.format(getString(R.string.text_please_connect_to), deviceSsid), Toast.LENGTH_SHORT).show();
                }
                break;
            case requestCodeScanWifi:
                // Scanning is only unlocked here, not started. The user taps scan again, and
                // onClick then passes its connected-SSID check.
                if (connectedSsid.equals(homeSsid)) {
                    scanDeviceButton.setEnabled(true);
                } else {
                    Toast.makeText(getActivity(), String.format(getString(R.string.text_please_connect_to), homeSsid), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btn_setup_wifi:

                // isEditTextEmpty shows a toast for the first empty field, checked in the order
                // device SSID, home Wi-Fi, password, PIN. The click then does nothing more.
                if (isEditTextEmpty()) {
                    return;
                }

                homeSsid = homeWifiInput.getText().toString();
                wifiPassword = wifiPasswordInput.getText().toString();
                deviceSsid = deviceSsidInput.getText().toString();
                pinCode = pinCodeInput.getText().toString();

                // On Android 10 and later the request is not sent here. The user first joins the
                // device's network in the system panel, and onActivityResult sends it with
                // requestCodeSetupWifi. Earlier versions send it at once over the current
                // connection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.text_android_q_change_wifi_title))
                            .setMessage(String.format(getString(R.string.text_android_q_change_wifi_message_1), deviceSsid))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The dialog has only an OK button and stays cancelable, so
                                    // backing out of it opens no panel and sends nothing.
                                    startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), requestCodeSetupWifi);
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    if (API.Device_deviceEnterNetWork(
                            homeSsid,
                            wifiPassword,
                            deviceSsid,
                            pinCode)
                    ) {
                        showAlertDialog(getString(R.string.tip_setting_home_wifi));
                    } else {
                        setupWifiButton.setEnabled(true);
                    }
                }
                break;

            case R.id.btn_scan_device:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String connectedSsid = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
                    // This compares against the home Wi-Fi as typed now, which may not have been
                    // through a setup click yet.
                    homeSsid = homeWifiInput.getText().toString();
                    // An empty home Wi-Fi field skips the network check, and the scan runs on
                    // whatever network is connected.
                    if (!homeWifiInput.getText().toString().isEmpty() && !connectedSsid.equals(homeSsid)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.text_android_q_change_wifi_title))
                                .setMessage(String.format(getString(R.string.text_android_q_change_wifi_message_2), homeSsid))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), requestCodeScanWifi);
                                    }})
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // Old results are cleared so the list holds only devices from this scan.
                        // The scan button stays disabled until Device_homeScanDevice reports
                        // onDone or onFailed. The cancelable dialog can be dismissed, but that
                        // neither stops the scan nor re-enables the button.
                        deviceAdapter.clear();
                        showAlertDialogCancelable(getString(R.string.tip_scaning_device));
                        API.Device_homeScanDevice();
                        scanDeviceButton.setEnabled(false);
                    }
                } else {
                    // Before Android 10 the scan starts right away, with no check of the connected
                    // network.
                    deviceAdapter.clear();
                    showAlertDialogCancelable(getString(R.string.tip_scaning_device));
                    API.Device_homeScanDevice();
                    scanDeviceButton.setEnabled(false);
                }
                break;

            case R.id.edit_text_device_ssid:
                // Both SSID inputs open the same scan screen, and the "mode" string tells it which
                // value is wanted. onResume refills the inputs from the view model when the user
                // comes back.
                bundle.putString("mode", "get_device_ssid");
                navController.navigate(R.id.action_navigation_step_by_step_to_navigation_ssid_scan, bundle);
                break;

            case R.id.edit_text_home_wifi:
                bundle.putString("mode", "get_wifi_ssid");
                navController.navigate(R.id.action_navigation_step_by_step_to_navigation_ssid_scan, bundle);
                break;

            case R.id.btn_select_device:
                // The icon buttons forward to the input's click, so both routes share the
                // navigation cases above.
                deviceSsidInput.performClick();
                break;

            case R.id.btn_select_wifi:
                homeWifiInput.performClick();
                break;

            default:
                break;
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The controller is looked up on the activity's nav_host_fragment and not on this
        // fragment's view, which does not exist yet at this point.
        this.navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_binding_step_by_step, container, false);
        deviceSsidInput = root.findViewById(R.id.edit_text_device_ssid);
        homeWifiInput = root.findViewById(R.id.edit_text_home_wifi);
        wifiPasswordInput = root.findViewById(R.id.edit_text_wifi_password);
        pinCodeInput = root.findViewById(R.id.edit_text_pin_code);
        selectDeviceButton = root.findViewById(R.id.btn_select_device);
        selectWifiButton = root.findViewById(R.id.btn_select_wifi);
        setupWifiButton = root.findViewById(R.id.btn_setup_wifi);
        scanDeviceButton = root.findViewById(R.id.btn_scan_device);
        unboundListView = root.findViewById(R.id.unbound_list_view);

        viewModel = new ViewModelProvider(getActivity()).get(AddDeviceViewModel.class);

        deviceSsidInput.setOnClickListener(this);
        homeWifiInput.setOnClickListener(this);
        selectDeviceButton.setOnClickListener(this);
        selectWifiButton.setOnClickListener(this);
        setupWifiButton.setOnClickListener(this);
        scanDeviceButton.setOnClickListener(this);
        // -1 is passed as the resource because getView inflates list_unbound itself and never uses
        // the adapter's resource id.
        deviceAdapter = new DeviceAdapter(getActivity(), -1);
        unboundListView.setAdapter(deviceAdapter);
        unboundListView.setOnItemClickListener(this);

        return root;
    }

    /**
     * Events arrive only between onStart and onStop. The title selects the operation and the
     * status selects the stage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        switch (event.getTitle()) {
            case "Device_deviceEnterNetWork":
                // The status is read through CommonUtils.getEventStatus for setup and scan events,
                // but through event.getStatus() for bind and move events.
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        cancelAlertDialog();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Nothing more to do on Android 10 and later
                        }
                        else {
                            // Only before Android 10 is the button re-enabled and a toast shown
                            // naming the device SSID that was captured last.
                            setupWifiButton.setEnabled(true);
                            Toast.makeText(getActivity(), deviceSsid + " " + getString(R.string.text_set_home_network_success), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "onFailed":
                        cancelAlertDialog();
                        setupWifiButton.setEnabled(true);
                        // A result of exactly "No internet" gets the localized message. Every
                        // other failure text goes through CommonUtils.showToast.
                        if (event.getResult().equals("No internet")) {
                            Toast.makeText(getActivity(), getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        }
                        break;
                    case "onUpdate":
                        // Each update carries JSON with an integer "step" and a string "message".
                        // For example, {"step":2,"message":"joining"} changes the dialog text to
                        // "step2:joining", which reuses the loading dialog as a progress display.
                        JsonObject jsonObject = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        showAlertDialog(String.format("step%d:%s", jsonObject.get("step").getAsInt(), jsonObject.get("message").getAsString()));
                        break;
                }
                break;
            case "Device_homeScanDevice":
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        cancelAlertDialog();
                        scanDeviceButton.setEnabled(true);
                        try {
                            // When the done message contains "timeout", the toast depends on the
                            // list: with zero devices it suggests checking the Wi-Fi or scanning
                            // again, and otherwise it reports that the scan finished. A result
                            // that is not JSON throws JsonSyntaxException and is shown as it
                            // stands.
                            JsonObject jsonObject = new Gson().fromJson(event.getResult(), JsonObject.class);
                            if (jsonObject.has("message") && jsonObject.get("message").getAsString().contains("timeout")) {
                                if (deviceAdapter.getCount() == 0) {
                                    Toast.makeText(getActivity(), getString(R.string.tip_check_wifi_is_right_or_scan_again), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.text_scan_finish), Toast.LENGTH_SHORT).show();
                                }
                            }
                            deviceAdapter.notifyDataSetChanged();
                        }
                        catch (JsonSyntaxException e) {
                            CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        }
                        break;
                    case "onFailed":
                        cancelAlertDialog();
                        scanDeviceButton.setEnabled(true);
                        if (event.getResult().equals("No internet")) {
                            Toast.makeText(getActivity(), getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        }
                        break;
                    case "onUpdate":
                        // Each update carries one device. Hosts containing "::", as IPv6 addresses
                        // do, are skipped as well. No duplicate check is made, so a device
                        // reported twice is listed twice.
                        BonjourDevice device = JsonModel.getBonjourDeviceResult(JsonParser.parseString(event.getResult()).getAsJsonObject());
                        // Add device only if stage is unbind
                        if (device.getStage().equals("unbind") && !device.getHost().contains("::")) {
                            deviceAdapter.add(device);
                            deviceAdapter.notifyDataSetChanged();
                        }
                        break;
                }
                break;

            case "Device_bindingDevice":
                switch (event.getStatus()) {
                    case "onDone":
                        cancelAlertDialog();
                        unboundListView.setEnabled(true);
                        JsonObject bindResult = new Gson().fromJson(event.getResult(), JsonObject.class);
                        // An "error_description" in the result means the bind was refused, and its
                        // text is shown as it stands. Otherwise the new id is read from
                        // "data"."device_id".
                        if (bindResult.has("error_description")) {
                            String errorDescription = bindResult.get("error_description").getAsString();
                            Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_SHORT).show();
                            cancelAlertDialog();
                        } else {
                            JsonObject data = JsonParser.parseString(event.getResult()).getAsJsonObject().get("data").getAsJsonObject();
                            Toast.makeText(getActivity(), R.string.text_binding_device_success, Toast.LENGTH_SHORT).show();
                            // Do move device if target room set
                            if (viewModel.getTargetRoomId() != null & data.get("device_id").getAsString() != null) {
                                showAlertDialog(getString(R.string.text_set_device_room));
                                API.Device_moveDevice(data.get("device_id").getAsString(), viewModel.getTargetRoomId());
                            } else {
                                cancelAlertDialog();
                                // Without a target room, binding alone completes the flow.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        }
                        break;
                    case "onFailed":
                        cancelAlertDialog();
                        unboundListView.setEnabled(true);
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                }
                break;

            // Both outcomes finish with RESULT_OK: the device is already bound, and a failed room
            // move is neither reported nor undone.
            case "Device_moveDevice":
                switch (event.getStatus()) {
                    case "onDone":
                        cancelAlertDialog();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        break;
                    case "onFailed":
                        cancelAlertDialog();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        break;
                }
                break;
        }
    }

    /**
     * The bind uses the PIN as typed now, not the one captured by a setup click. An empty PIN
     * shows a toast, and no bind starts.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        hideKeyboard();

        selectedDevice = deviceAdapter.getItem(position);

        pinCode = pinCodeInput.getText().toString();
        if (pinCode.isEmpty()) {
            Toast.makeText(getActivity(), R.string.text_device_pincode_empty, Toast.LENGTH_SHORT).show();
        } else {
            // The list is disabled so a second bind cannot start while one is running; onDone
            // and onFailed re-enable it.
            unboundListView.setEnabled(false);

            // This bind goes straight through CviAPI with a callback, not through EventBus. Its
            // results are therefore handled in the anonymous callback below, which does not depend
            // on whether the fragment is registered.
            CviAPI api = new CviAPI(getContext());
            showAlertDialog(getString(R.string.tip_binding_device));
            api._3_bindingDevice(selectedDevice, pinCode, 15000, new CviCallBack() {
                @Override
                public void onDone(JsonObject jsonObject) {
                    cancelAlertDialog();
                    unboundListView.setEnabled(true);
                    if (jsonObject.has("error_description")) {
                        String errorDescription = jsonObject.get("error_description").getAsString();
                        // Only the exact text "Pin Code Error" is mapped to a localized message.
                        // Other descriptions are shown as they stand.
                        if (errorDescription.equals("Pin Code Error")) {
                            Toast.makeText(getActivity(), getString(R.string.text_pincode_error), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_SHORT).show();
                        }
                        cancelAlertDialog();
                    } else {
                        // Do move device if target room set
                        if (viewModel.getTargetRoomId() != null & jsonObject.get("data").getAsJsonObject().get("device_id").getAsString() != null) {
                            showAlertDialog(getString(R.string.text_set_device_room));
                            API.Device_moveDevice(jsonObject.get("data").getAsJsonObject().get("device_id").getAsString(), viewModel.getTargetRoomId());
                        } else {
                            cancelAlertDialog();
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onUpdate(JsonObject jsonObject) {
                }

                @Override
                public void onFailed(CviError cviError, String errMsg) {
                    cancelAlertDialog();
                    unboundListView.setEnabled(true);
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inputs are refilled on each resume, so values stored in the view model while the
        // user was on another screen appear here. A non-null value overwrites whatever was typed,
        // and a null one leaves the field as it is.
        fillInputsFromViewModel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering after super.onStart and unregistering before super.onStop means events
        // posted while the fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void fillInputsFromViewModel() {
        if (viewModel.getDeviceSSID() != null) {
            deviceSsidInput.setText(viewModel.getDeviceSSID());
        }
        if (viewModel.getPinCode() != null) {
            pinCodeInput.setText(viewModel.getPinCode());
        }
        if (viewModel.getHomeSSID() != null) {
            homeWifiInput.setText(viewModel.getHomeSSID());
        }
    }

    /**
     * Builds a Wi-Fi request that matches any SSID starting with the prefix; for example, "Cam"
     * matches "Cam_01". The WPA2 and WPA3 passphrases are added only when they are non-empty. It
     * returns null when the prefix is null or empty.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private NetworkRequest getTargetWiFiNetWorkRequest(
            final String targetSSIDPrefix,
            final String targetPassword, String targetPasswordWPA3) {
        NetworkRequest request = null;
        if (targetSSIDPrefix != null && !targetSSIDPrefix.isEmpty()) {
            WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder =
                    new WifiNetworkSpecifier.Builder()
                            .setSsidPattern(new PatternMatcher(targetSSIDPrefix, PatternMatcher.PATTERN_PREFIX));
            if (targetPassword != null && !targetPassword.isEmpty()) {
                wifiNetworkSpecifierBuilder.setWpa2Passphrase(targetPassword);
            }
            if (targetPasswordWPA3 != null && !targetPasswordWPA3.isEmpty()) {
                wifiNetworkSpecifierBuilder.setWpa3Passphrase(targetPasswordWPA3);
            }

            NetworkSpecifier networkSpecifier = wifiNetworkSpecifierBuilder.build();
            request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(networkSpecifier)
                    .build();
        }

        return request;
    }

    /**
     * It returns true after showing one toast for the first empty input, and false only when all
     * four inputs hold text.
     */
    private boolean isEditTextEmpty() {
        if (deviceSsidInput.getText() == null || deviceSsidInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.text_device_ssid_empty, Toast.LENGTH_SHORT).show();
            return true;
        }

        if (homeWifiInput.getText() == null || homeWifiInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.text_wifi_ssid_empty, Toast.LENGTH_SHORT).show();
            return true;
        }

        if (wifiPasswordInput.getText() == null || wifiPasswordInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.text_wifi_password_empty, Toast.LENGTH_SHORT).show();
            return true;
        }

        if (pinCodeInput.getText() == null || pinCodeInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.text_device_pincode_empty, Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    /**
     * The first call inflates view_loading and gives the window a transparent background; later
     * calls reuse that view and change only the text. The width is set after show() on each call,
     * to 80% of the full screen width from the system metrics; for example, 1080 px gives 864.
     */
    private void showAlertDialog(String message) {
        hideKeyboard();
        if (loadingDialog == null) {
            loadingDialog = new AlertDialog.Builder(getActivity()).create();
            View view = View.inflate(getActivity(), R.layout.view_loading, null);
            progressTextView = view.findViewById(R.id.progressText);
            progressTextView.setText(message);

            loadingDialog.setView(view);

            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        progressTextView.setText(message);
        loadingDialog.show();
        loadingDialog.getWindow().setLayout((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so back presses and outside taps cannot close it during setup, bind or
        // move; only cancelAlertDialog does. Because the dialog is shared, this flag also
        // overrides the one the scan dialog set.
        loadingDialog.setCancelable(false);
    }

    /**
     * Identical to showAlertDialog except that the dialog can be dismissed. It is used only while
     * scanning.
     */
    private void showAlertDialogCancelable(String message) {
        hideKeyboard();
        if (loadingDialog == null) {
            loadingDialog = new AlertDialog.Builder(getActivity()).create();
            View view = View.inflate(getActivity(), R.layout.view_loading, null);
            progressTextView = view.findViewById(R.id.progressText);
            progressTextView.setText(message);

            loadingDialog.setView(view);

            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        progressTextView.setText(message);
        loadingDialog.show();
        loadingDialog.getWindow().setLayout((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        loadingDialog.setCancelable(true);
    }

    /**
     * It does nothing before any dialog has been created, so handlers can call it without
     * checking.
     */
    private void cancelAlertDialog() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Lists found devices by name in list_unbound rows and reuses a recycled row view when one is
     * passed in.
     */
    public class DeviceAdapter extends ArrayAdapter<BonjourDevice> {

        public LayoutInflater inflater;

        public DeviceAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_unbound, null);
            }

            BonjourDevice device = this.getItem(position);
            TextView deviceName = convertView.findViewById(R.id.unbound_device_display_name);
            deviceName.setText(device.getName());

            return convertView;

        }

    }

}
