/*
 * Runs step three of a device-binding flow. The user scans the local network for unbound devices,
 * sees them in a grid, enters a pin code and taps a device to bind it. Scan results stream from
 * CviAPI callbacks into DeviceAdapter. A tap sends the chosen BonjourDevice and pin to the binding
 * call and shows a dialog the user cannot dismiss. On success the device moves to the room held in
 * the activity-scoped AddDeviceViewModel, if one is set, and step 4 opens with the device name and
 * id. A back press or the toolbar's left image closes the whole activity instead of returning a
 * step.
 */
package com.seltedor.opro9home.ui.binding;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.JsonModel;
import com.google.gson.JsonObject;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the grid's item click listener, so taps on scanned devices arrive in
 * onItemClick below.
 */
public class Step3_Fragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private Button scanButton;
    private EditText currentWifiEdit, pinCodeEdit;
    private GridView deviceGrid;
    private ScrollView scrollView;
    private LinearLayout deviceLayout;
    /**
     * Kept across view recreation: onCreateView reuses and clears this adapter instead of building
     * a new one.
     */
    private DeviceAdapter deviceAdapter;
    private NavController navController;


    /**
     * Scoped to the activity, so it holds values set in earlier steps: the pin code shown on entry
     * and the room the bound device is moved to.
     */
    private AddDeviceViewModel viewModel;

    /**
     * Reads the SSID of the current connection and strips the double quotes Android puts around
     * it, so a network reported as "Home" with quotes shows as Home. The fallback text appears
     * only when the WifiManager lookup returns null.
     */
    private String getWifiName() {
        WifiManager manager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            return manager.getConnectionInfo().getSSID().replaceAll("\"", "");
        }
        return "No Wifi Connection";
    }


    public static Step3_Fragment newInstance() {

        return new Step3_Fragment();
    }

    @Override
    public String logTag() {
        // Returns the simple class name, Step3_Fragment.
        return Step3_Fragment.class.getSimpleName();
    }

    /**
     * Tied to this fragment's lifecycle, so the back callback works only while the fragment is
     * started. A back press then finishes the host activity and ends the binding flow instead of
     * going back to step 2.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requireActivity().finish();

            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this,backCallback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The nav controller and view model are resolved through the activity, because the nav
        // host and the shared view model belong to it and not to this fragment.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        viewModel = new ViewModelProvider(getActivity()).get(AddDeviceViewModel.class);
        View view = inflater.inflate(R.layout.fragment_binding_setup_step_3, container, false);
        scanButton = view.findViewById(R.id.btnS3Scan);
        currentWifiEdit = view.findViewById(R.id.etNowWifi);
        pinCodeEdit = view.findViewById(R.id.etPinCode);
        deviceGrid = view.findViewById(R.id.gridViewDevice);
        scrollView = view.findViewById(R.id.s3Scroll);
        deviceLayout = view.findViewById(R.id.linearS3);
        // If the adapter survived an earlier view, its old scan results are cleared. The -1
        // resource is never inflated, because getView inflates its own grid_device layout.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(getActivity(), -1);
        } else {
            deviceAdapter.clear();
        }
        deviceGrid.setAdapter(deviceAdapter);
        deviceGrid.setOnItemClickListener(this);
        // A new CviAPI is created for each view; both the scan and the bind calls go through it.
        cviApi = new CviAPI(getContext());
        // Labels for the four stages of the progress bar shown at the top of the step.
        String[] descriptionData = {"Step 1", "Step 2", "Step 3", "Step 4"};
        StateProgressBar stateProgressBar = view.findViewById(R.id.stateProgressBar3);
        stateProgressBar.setStateDescriptionData(descriptionData);
        return view;
    }

    /**
     * Binds the tapped device. The pin is checked first, then the tile is highlighted and a
     * progress dialog opens, and only then does the bind call start.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored in a field because the bind callbacks and the delayed navigation read it after
        // this method returns.
        selectedDevice = deviceAdapter.getItem(position);
        String pinCode = pinCodeEdit.getText().toString();
        // Only the length is checked here. For example, a 7-character pin shows a toast and
        // returns, while 8 or more is sent; a wrong pin is reported back by the device as Pin Code
        // Error.
        if (pinCode.length() < 8) {
            Toast.makeText(getContext(), getString(R.string.text_pincode_length), Toast.LENGTH_SHORT).show();
            return;
        }
        TextView textView = view.findViewById(R.id.grid_device_view_text_device_name);
        ImageView imageView = view.findViewById(R.id.grid_device_view_image_type);
        // Marks the tile as active with the selector background, white text and the _s icon set.
        // The icon is chosen with the same rules getView uses for the _selected set.
        view.setBackgroundResource(R.drawable.round_grid_selector);
        textView.setTextColor(getResources().getColor(R.color.color_white, getContext().getTheme()));

        // Known model codes map to fixed icons. An unknown model falls back to keywords in the
        // name, checked in the order Outlet, Lightbulb, AirPurifier. A null model keeps the icon
        // getView already set.
        if (selectedDevice.getModel() != null) {
            switch (selectedDevice.getModel()) {
                case "FHH106":
                    imageView.setImageResource(R.drawable.item_air_purifier_s);
                    break;
                case "FHH107":
                    imageView.setImageResource(R.drawable.item_outlet_s);
                    break;
                case "FHH108":
                    imageView.setImageResource(R.drawable.item_light_s);
                    break;
                case "FHH110":
                    imageView.setImageResource(R.drawable.item_switch_s);
                    break;
                case "FHH111":
                    imageView.setImageResource(R.drawable.item_light_control_box_s);
                    break;
                default:
                    if (selectedDevice.getName().contains("Outlet")) {
                        imageView.setImageResource(R.drawable.item_outlet_s);
                    } else if (selectedDevice.getName().contains("Lightbulb")) {
                        imageView.setImageResource(R.drawable.item_light_s);
                    } else if (selectedDevice.getName().contains("AirPurifier")) {
                        imageView.setImageResource(R.drawable.item_air_purifier_s);
                    } else {
                        imageView.setImageResource(R.drawable.item_unknow_s);
                    }
                    break;
            }
        }

        // One dialog serves the whole bind. Its text is built in stringBuilder, so the success
        // line is appended under the binding line rather than replacing it.
        Dialog alertDialog = new Dialog(getContext());
        alertDialog.setContentView(R.layout.binding_alertdialog);
        TextView dialogText = alertDialog.findViewById(R.id.dialogContext);
        TextView dialogTitle = alertDialog.findViewById(R.id.dialogTitle);
        ImageView dialogImage = alertDialog.findViewById(R.id.dialogImage);
        StringBuilder stringBuilder = new StringBuilder();

        dialogImage.setImageResource(R.drawable.image_3_3);
        dialogTitle.setText(getString(R.string.tip_binding_device));
        stringBuilder.append(getString(R.string.text_binding));
        stringBuilder.append("\n");
        dialogText.setText(stringBuilder.toString());
        alertDialog.show();
        // Made non-cancelable so the user cannot close it while the bind runs; only the callbacks
        // dismiss it.
        alertDialog.setCancelable(false);


        // Sends the selected device, the pin and 12000 to the binding call. The outcome arrives in
        // onDone or onFailed, which either advance to step 4 or restore the tile.
        cviApi._3_bindingDevice(selectedDevice, pinCode, 12000, new CviCallBack() {
            @Override
            public void onDone(JsonObject object) {
                stringBuilder.append(getString(R.string.text_binding_device_success));
                dialogText.setText(stringBuilder.toString());
                String desc = null;
                if (object.has("error_description")) {
                    desc = object.get("error_description").getAsString();
                    if (desc.equals("Pin Code Error"))
                        Toast.makeText(getActivity(), getString(R.string.text_pincode_error), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                    // Reverts the tile to the gray background, disabled text colour and _selected
                    // icon that getView uses, so it looks unselected again.
                    view.setBackgroundResource(R.drawable.round_grid_selector_gray);
                    textView.setTextColor(getContext().getResources().getColor(R.color.color_disable, getContext().getTheme()));

                    if (selectedDevice.getModel() != null) {
                        switch (selectedDevice.getModel()) {
                            case "FHH106":
                                imageView.setImageResource(R.drawable.item_air_purifier_selected);
                                break;
                            case "FHH107":
                                imageView.setImageResource(R.drawable.item_outlet_selected);
                                break;
                            case "FHH108":
                                imageView.setImageResource(R.drawable.item_light_selected);
                                break;
                            case "FHH110":
                                imageView.setImageResource(R.drawable.item_switch_selected);
                                break;
                            case "FHH111":
                                imageView.setImageResource(R.drawable.item_light_control_box_selected);
                                break;
                            default:
                                if (selectedDevice.getName().contains("Outlet")) {
                                    imageView.setImageResource(R.drawable.item_outlet_selected);
                                } else if (selectedDevice.getName().contains("Lightbulb")) {
                                    imageView.setImageResource(R.drawable.item_light_selected);
                                } else if (selectedDevice.getName().contains("AirPurifier")) {
                                    imageView.setImageResource(R.drawable.item_air_purifier_selected);
                                } else {
                                    imageView.setImageResource(R.drawable.item_unknow_selected);
                                }
                                break;
                        }
                    }
                    // Cleared so no device stays selected after a rejected bind; the return skips
                    // navigation and the room move.
                    selectedDevice = null;
                    return;
                }

                // The wait of 1500 ms keeps the success text visible before step 4 opens. The
                // bundle carries the device name and data.device_id from the response. The timer
                // fires on its own thread, so step 4 opens on the UI thread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        deviceGrid.post(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                                Bundle bundle = new Bundle();
                                // The success path never clears selectedDevice, so it still names
                                // the bound device when this runs 1500 ms later.
                                bundle.putString("device", selectedDevice.getName());
                                bundle.putString("deviceId",object.get("data").getAsJsonObject().get("device_id").getAsString());
                                navController.navigate(R.id.action_step3_Fragment_to_step4_Fragment,bundle);
                            }
                        });
                        // Timer.cancel from inside its own task lets the timer's thread end once
                        // this single run finishes.
                        timer.cancel();
                    }
                }, 1500);

                // Moves the new device into the room chosen earlier, but only when a target room
                // is set. The request starts right away, before the 1500 ms wait ends and step 4
                // opens.
                if (viewModel.getTargetRoomId() != null
                        & object.get("data").getAsJsonObject().get("device_id").getAsString() != null) {
                    API.Device_moveDevice(object.get("data").getAsJsonObject().get("device_id").getAsString(),
                            viewModel.getTargetRoomId());
                }


            }

            @Override
            public void onUpdate(JsonObject object) {
            }

            @Override
            public void onFailed(CviError cviError, String errMsg) {
                alertDialog.dismiss();
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                Toast.makeText(getContext(), cviError.toString(), Toast.LENGTH_SHORT).show();
                view.setBackgroundResource(R.drawable.round_grid_selector_gray);
                textView.setTextColor(getContext().getResources().getColor(R.color.color_disable, getContext().getTheme()));

                if (selectedDevice.getModel() != null) {
                    switch (selectedDevice.getModel()) {
                        case "FHH106":
                            imageView.setImageResource(R.drawable.item_air_purifier_selected);
                            break;
                        case "FHH107":
                            imageView.setImageResource(R.drawable.item_outlet_selected);
                            break;
                        case "FHH108":
                            imageView.setImageResource(R.drawable.item_light_selected);
                            break;
                        case "FHH110":
                            imageView.setImageResource(R.drawable.item_switch_selected);
                            break;
                        case "FHH111":
                            imageView.setImageResource(R.drawable.item_light_control_box_selected);
                            break;
                        default:
                            if (selectedDevice.getName().contains("Outlet")) {
                                imageView.setImageResource(R.drawable.item_outlet_selected);
                            } else if (selectedDevice.getName().contains("Lightbulb")) {
                                imageView.setImageResource(R.drawable.item_light_selected);
                            } else if (selectedDevice.getName().contains("AirPurifier")) {
                                imageView.setImageResource(R.drawable.item_air_purifier_selected);
                            } else {
                                imageView.setImageResource(R.drawable.item_unknow_selected);
                            }
                            break;
                    }
                }
                selectedDevice = null;
            }
        });
    }

    /**
     * Refreshes the SSID each time the fragment resumes, for example after the user switched
     * networks in system settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        currentWifiEdit.setText(getWifiName());
    }

    /**
     * Wires the toolbar's back image, fills in the Wi-Fi and pin fields, and sets up the scan
     * button; this runs after onCreateView has assigned every view field.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // leftImageView is part of the activity layout, so it is looked up on the activity.
        // Tapping it ends the flow the same way the back press does.
        View leftImage = getActivity().findViewById(R.id.leftImageView);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        currentWifiEdit.setText(getWifiName());
        // Shows the pin entered in an earlier step, read from the shared view model; the user can
        // still edit it before tapping a device.
        pinCodeEdit.setText(viewModel.getPinCode());
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each scan starts from an empty grid. The button stays disabled until onDone or
                // onFailed turns it back on, so two scans cannot run at once.
                deviceAdapter.clear();
                scanButton.setEnabled(false);
                Dialog scanDialog = new Dialog(getContext());
                scanDialog.setContentView(R.layout.binding_alertdialog);
                TextView alertTitle = scanDialog.findViewById(R.id.dialogTitle);
                ImageView alertImage = scanDialog.findViewById(R.id.dialogImage);
                TextView alertText = scanDialog.findViewById(R.id.dialogContext);
                alertTitle.setText(getString(R.string.tip_scaning_device));
                alertImage.setImageResource(R.drawable.image_3_1);
                alertText.setText(getString(R.string.text_scaning));
                scanDialog.show();
                // Starts a scan with 5000 as its first argument. Each device found arrives in
                // onUpdate while the scan runs, and onDone or onFailed ends it.
                cviApi._2_homeScanDevice(5000, new CviCallBack() {

                    @Override
                    public void onDone(JsonObject object) {
                        scanDialog.cancel();
                        scanButton.setEnabled(true);
                        // The device area is shown only when at least one device was added.
                        // INVISIBLE still keeps its space in the layout.
                        deviceLayout.setVisibility(deviceAdapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                        // A timeout with an empty grid gets the hint to check the Wi-Fi or scan
                        // again. A timeout after devices were found ends the scan quietly.
                        if (object.has("message") && object.get("message").getAsString().contains("timeout")) {
                            if (deviceAdapter.getCount() == 0) {
                                Toast.makeText(getActivity(), getString(R.string.tip_check_wifi_is_right_or_scan_again), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Scrolls to the bottom so the device grid comes into view.
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onUpdate(JsonObject object) {
                        BonjourDevice device = JsonModel.getBonjourDeviceResult(object);
                        if (device.getStage().equals("unbind") && !device.getHost().contains("::")) {
                            deviceAdapter.add(device);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailed(CviError cviError, String errMsg) {
                        scanDialog.cancel();
                        scanButton.setEnabled(true);
                        // "No internet" must match exactly to get the localized text; any other
                        // message is shown as given.
                        if (errMsg.equals("No internet")) {
                            Toast.makeText(getActivity(), getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Grid adapter for scanned devices. Every tile is drawn in the gray, unselected state, and
     * onItemClick restyles the tapped tile's view directly.
     */
    public static class DeviceAdapter extends ArrayAdapter<BonjourDevice> {

        /**
         * Obtained from the context's LAYOUT_INFLATER_SERVICE in the constructor and used by
         * getView for each new tile.
         */
        public LayoutInflater inflater;

        public DeviceAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled tile when one is given. Inflating with a null parent means the
            // root layout params of grid_device are not applied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_device, null);
            }
            BonjourDevice device = getItem(position);
            ImageView imageView = convertView.findViewById(R.id.grid_device_view_image_type);
            TextView textView = convertView.findViewById(R.id.grid_device_view_text_device_name);
            TextView statusText = convertView.findViewById(R.id.grid_device_view_text_device_status);
            ProgressBar progressBar = convertView.findViewById(R.id.grid_device_view_process);
            // Every visual property is reset on each call, because a recycled view may still carry
            // the highlight onItemClick set on it.
            convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
            textView.setTextColor(getContext().getResources().getColor(R.color.color_disable, getContext().getTheme()));
            // Fixes the name to three lines so tiles with short and long names keep the same
            // height.
            textView.setLines(3);
            // The progress bar and status text in grid_device are always hidden here; tiles show
            // only a name and an icon.
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            textView.setText(device.getName());
            // Same model and name-keyword rules as onItemClick, but using the _selected icon set,
            // which is the unselected look in this grid.
            if (device.getModel() != null) {
                switch (device.getModel()) {
                    case "FHH106":
                        imageView.setImageResource(R.drawable.item_air_purifier_selected);
                        break;
                    case "FHH107":
                        imageView.setImageResource(R.drawable.item_outlet_selected);
                        break;
                    case "FHH108":
                        imageView.setImageResource(R.drawable.item_light_selected);
                        break;
                    case "FHH110":
                        imageView.setImageResource(R.drawable.item_switch_selected);
                        break;
                    case "FHH111":
                        imageView.setImageResource(R.drawable.item_light_control_box_selected);
                        break;
                    default:
                        if (device.getName().contains("Outlet")) {
                            imageView.setImageResource(R.drawable.item_outlet_selected);
                        } else if (device.getName().contains("Lightbulb")) {
                            imageView.setImageResource(R.drawable.item_light_selected);
                        } else if (device.getName().contains("AirPurifier")) {
                            imageView.setImageResource(R.drawable.item_air_purifier_selected);
                        } else {
                            imageView.setImageResource(R.drawable.item_unknow_selected);
                        }
                        break;
                }
            } else {
                // A null model clears the icon, so a recycled view does not keep the previous
                // device's icon.
                imageView.setImageDrawable(null);
            }
            return convertView;
        }
    }

    /**
     * Assigned in onCreateView and used for both the scan and the bind calls.
     */
    private CviAPI cviApi;
    /**
     * The device being bound. It is set on tap, read by the bind callbacks and the delayed
     * navigation, and cleared only when a bind fails.
     */
    private BonjourDevice selectedDevice;

}
