/*
 * Lists every bound device across all of the user's homes so that one can be picked for a firmware
 * update. onResume clears the list, shows a loading dialog and requests the home list. The reply
 * starts device-list requests one home at a time, with homeIndex marking the position. Each
 * per-home reply, whether it succeeded or failed, advances homeIndex. It then either queries the
 * next home or, after the last one, closes the dialog and shows the collected devices through a
 * new DeviceAdapter. Tapping a row navigates to the device update page, passing that device's id.
 * EventBus delivers replies only between onStart and onStop.
 */
package com.seltedor.opro9home.ui.main.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.mvc.JsonModel;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 */
public class FirmwareUpdateFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Looked up from the activity's nav host and used by onItemClick to open the device update
     * page.
     */
    private NavController navController;

    /**
     * Null until a full load finishes. A fresh adapter replaces it at the end of each load.
     */
    private DeviceAdapter adapter;
    private AlertDialog loadingDialog;

    private ListView deviceListView;
    private TextView emptyText;
    private TextView progressText;

    private MainViewModel mainViewModel;
    private ToolBarState toolBarState;

    /**
     * Replaced by each Home_getHomeList reply. Device-list requests walk this list in order.
     */
    private ArrayList<Home> homes = new ArrayList<>();
    /**
     * Grows with each per-home reply and is cleared only in onResume, so one load's devices are
     * gathered across several replies.
     */
    private ArrayList<BindingDevice> devices = new ArrayList<>();
    /**
     * The position in homes whose device list is in flight. Each reply increments it first, so
     * after that it names the next home to query.
     */
    private int homeIndex = 0;

    /**
     * Cancel the loading alert dialog.
     */
    private void cancelAlertDialog() {
        // Hides the dialog but keeps the instance, so showAlertDialog can reuse it with its
        // progressText.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
        }
    }

    /**
     * Show loading alert dialog.
     *
     * @param message message string.
     */
    private void showAlertDialog(String message) {

        // Only the first call builds the dialog. Later calls just change its text and show it
        // again.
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

        progressText.setText(message);
        loadingDialog.show();

        // The dialog takes 80% of the physical screen width, for example 720 px gives 576 px, with
        // its height set by the content.
        int alertWidth = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.8);
        loadingDialog.getWindow().setLayout(alertWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The user cannot dismiss it. It closes only when a load ends, fails or finds no homes.
        loadingDialog.setCancelable(false);
    }

    @Override
    public String logTag() {

        return FirmwareUpdateFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Taken from the activity's nav host fragment rather than from this fragment's own view.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        View root = inflater.inflate(R.layout.fragment_firmware_update, container, false);

        deviceListView = root.findViewById(R.id.list_device_firmware_update);
        emptyText = root.findViewById(R.id.text_no_device);

        //获取ViewModelProvider
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);

        //传递当前Fragment要展示的页面的状态
        toolBarState = new ToolBarState(getString(R.string.tab_title_firmware_update),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

        deviceListView.setOnItemClickListener(this);

        return root;
    }

    /**
     * EventBus 回调函数
     *
     * @param event CallbackEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false, priority = 0)
    public void onEventMainThread(CallbackEvent event) {
        String title = event.getTitle();
        switch (title) {

            case "Home_getHomeList": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {
                        String result = event.getResult();
                        JsonObject obj = JsonParser.parseString(result).getAsJsonObject();
                        // Replaces any earlier home list; the device walk then begins at
                        // homeIndex, which onResume set to 0.
                        homes = JsonModel.getHomeListResult(obj);

                        // homeIndex is 0 here. With no homes there is nothing to query, and the
                        // empty text shows.
                        if (homes.isEmpty()) {
                            cancelAlertDialog();
                            emptyText.setVisibility(View.VISIBLE);
                            break;
                        }
                        // Starts the chain with the first home. Each device-list reply below
                        // requests the next one.
                        Home home = homes.get(homeIndex);
                        API.Home_getHomeDeviceList(home.getHomeId());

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
            case "Home_getHomeDeviceList": {
                String status = CommonUtils.getEventStatus(event);
                switch (status) {
                    case "onDone": {

                        // Incremented before anything else, the same way as in onFailed. For
                        // example, with 3 homes the replies raise it to 1, 2 and 3, and at 3 the
                        // chain stops.
                        ++homeIndex;

                        String result = event.getResult();
                        JsonObject obj = JsonParser.parseString(result).getAsJsonObject();
                        ArrayList<BindingDevice> subDeviceList = JsonModel.getHomeDeviceListResult(obj);

                        devices.addAll(subDeviceList);

                        // Updated after every home, so the empty text reflects the devices
                        // gathered so far. INVISIBLE keeps its space in the layout.
                        emptyText.setVisibility(devices.size() == 0 ? View.VISIBLE : View.INVISIBLE);

                        if (homeIndex < homes.size()) {

                            Home home = homes.get(homeIndex);
                            API.Home_getHomeDeviceList(home.getHomeId());

                        } else {

                            cancelAlertDialog();

                            // Reset so that nothing of this pass carries over; onResume also
                            // resets it before the next load.
                            homeIndex = 0;

                            // getView below inflates list_firmware_update itself, so the layout id
                            // passed here is not used by it.
                            adapter = new DeviceAdapter(getActivity(), -1);
                            for (BindingDevice device : devices) {
                                adapter.add(device);
                            }

                            // The list is filled in the same order as devices: homes in list
                            // order, each home's devices in reply order.
                            deviceListView.setAdapter(adapter);
                        }

                        break;
                    }
                    case "onFailed": {

                        // A failed home is skipped. Its toast shows, and the walk goes on with the
                        // next home.
                        ++homeIndex;

                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);

                        if (homeIndex < homes.size()) {

                            Home home = homes.get(homeIndex);
                            API.Home_getHomeDeviceList(home.getHomeId());

                        } else {

                            // After a failure on the last home, the devices of the other homes are
                            // listed.
                            cancelAlertDialog();

                            homeIndex = 0;

                            adapter = new DeviceAdapter(getActivity(), -1);
                            for (BindingDevice device : devices) {
                                adapter.add(device);
                            }

                            deviceListView.setAdapter(adapter);
                        }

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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter holds the devices in list order, so the clicked position maps straight to
        // its device.
        BindingDevice device = adapter.getItem(position);

        Bundle bundle = new Bundle();
        // DeviceUpdateInfoFragment reads this key and requests the device info with it.
        bundle.putString("device_id", device.getDeviceID());

        navController.navigate(R.id.action_navigation_firmware_update_to_device_update_info, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads from scratch, from the first home. Clearing first prevents devices
        // from being listed twice.
        if (!devices.isEmpty()) {
            devices.clear();
        }
        homeIndex = 0;

        // The dialog stays up until the last home replies, the home list fails, or the home list
        // comes back empty.
        showAlertDialog(getString(R.string.text_now_loading));

        API.Home_getHomeList();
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

        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Inner adapter that shows each device's display name and an icon chosen by its model id.
     */
    public class DeviceAdapter extends ArrayAdapter<BindingDevice> {

        public LayoutInflater inflater;

        public DeviceAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A view is inflated only when none is handed in, and every field
            // is set below so no old value is left behind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_firmware_update, null);
            }

            BindingDevice curDevice = getItem(position);

            TextView nameView = convertView.findViewById(R.id.text_view_firmware_device_name);
            ImageView typeView = convertView.findViewById(R.id.image_view_firmware_device_type);

            nameView.setText(curDevice.getDisplayName());
            String model = curDevice.getModel();
            // Known model ids pick a device icon, and any other id falls to the generic icon, so a
            // recycled row never keeps the previous row's image.
            switch (model) {
                // Outlet
                case "109915fb-29a4-4713-8ae0-b544a17a8b1b": {
                    typeView.setImageResource(R.drawable.item_outlet_selected);
                    break;
                }
                // Light
                case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08": {
                    typeView.setImageResource(R.drawable.item_light_selected);
                    break;
                }
                // Light control box
                case "5eb32204-e8c7-463f-8b8b-7ce712210282": {
                    typeView.setImageResource(R.drawable.item_light_control_box_selected);
                    break;
                }
                // Air purifier
                case "d294a1e0-45d2-4b40-9797-ed68ff8d523c": {
                    typeView.setImageResource(R.drawable.item_air_purifier_selected);
                    break;
                }
                // Switch
                case "87bf601a-64a2-4af6-9fd8-787e75450d2d": {
                    typeView.setImageResource(R.drawable.item_switch_selected);
                    break;
                }
                default: {
                    typeView.setImageResource(R.drawable.item_unknow_selected);
                    break;
                }
            }

            return convertView;
        }
    }

}
