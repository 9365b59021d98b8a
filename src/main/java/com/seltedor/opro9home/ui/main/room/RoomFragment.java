/*
 * Shows the devices bound to the focused room as a grid, keeps their online and on/off state
 * current from MQTT status broadcasts, and lets a tap toggle an online device or remove an offline
 * one. Loading starts in onViewCreated: with no focused room and no saved default room it requests
 * the room list, and the "Room_getRoomList" result picks the default room and then requests that
 * room's device list; otherwise the device list is requested directly. The
 * "Room_getRoomDeviceList" result replaces bindingDevices, rebuilds the adapter and, for a
 * non-empty list, registers the status receiver and asks for current status. The status handler,
 * the adapter and the click handlers all read and change the same BindingDevice objects. Request
 * results arrive through EventBus, which is registered only between onStart and onStop.
 */
package com.seltedor.opro9home.ui.main.room;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.iot_lib.api.DeviceStatusReceiver;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.model.Room;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.mvc.JsonModel;
import com.seltedor.opro9home.mvc.SavedData;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private NavController navController;
    private TextView noDeviceText;
    private MainViewModel mainViewModel;
    private GridView gridView;
    private DeviceAdapter deviceAdapter;
    /**
     * Devices of the focused room, replaced as a whole by each device-list result and searched by
     * statusHandler; it starts empty, so the handler and the status request see an empty list
     * rather than null before the first result.
     */
    private ArrayList<BindingDevice> bindingDevices = new ArrayList<>();
    /**
     * Created and registered at most once by subscriptionMQTTBroker; a non-null value means it is
     * registered, which onDestroy uses to decide whether to unregister.
     */
    private DeviceStatusReceiver deviceStatusReceiver;
    /**
     * Built once in onCreateView and reused: the room-list result only changes its title and
     * publishes the same object again.
     */
    private ToolBarState toolBarState;

    /**
     * Registers the receiver only on the first call, so later device-list reloads reuse it instead
     * of registering a second one; every call still requests status for the whole current list, so
     * the grid catches up after each reload. Broadcasts it receives are handed to statusHandler.
     */
    private void subscriptionMQTTBroker() {
        if(deviceStatusReceiver == null){
            // Register
            IntentFilter filter = new IntentFilter();
            filter.addAction(DeviceStatusReceiver.GET_STATUS_ACTION);
            filter.addAction(DeviceStatusReceiver.DEVICE_ATTACH_ACTION);
            filter.addAction(DeviceStatusReceiver.DEVICE_DETACH_ACTION);
            filter.addAction(DeviceStatusReceiver.UPDATE_STATUS_ACTION);
            deviceStatusReceiver = new DeviceStatusReceiver(statusHandler);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            getActivity().registerReceiver(deviceStatusReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // Uses whatever bindingDevices holds at call time, so this must run after the list has
        // been replaced by the new result.
        API.MQTT_requestDeviceStatus(bindingDevices);
     }

    // message codes handled by the status handler
    public static final int MSG_LAST_STATE = -1;
    public static final int MSG_STATUS_UPDATE = 0;
    public static final int MSG_DEVICE_ATTACH = 1;
    public static final int MSG_DEVICE_DETACH = 2;

    // subscription MQTT broker, get device real-time status
    private Handler statusHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            // All four codes take the same branch, since each message is handled only through its
            // "device_id" and "data" bundle strings; any other code is ignored.
            switch (msg.what) {
                case MSG_LAST_STATE:
                case MSG_STATUS_UPDATE:
                case MSG_DEVICE_ATTACH:
                // Dashes are stripped from the stored id only, so a stored "ab-12" matches a
                // message id "ab12"; the loop does not stop at a match, so every entry with that
                // id is updated.
                case MSG_DEVICE_DETACH: {
                    // each MQTT update, find the device in list
                    for (int pos = 0; pos < bindingDevices.size(); pos++) {
                        // "-" in device_id should be removed
                        if (bindingDevices.get(pos).getDeviceID().replace("-", "").equals(msg.getData().getString("device_id"))) {
                            JsonObject result = JsonParser.parseString(msg.getData().getString("data")).getAsJsonObject();
                            // will get offline message, turn on or turn off device in MQTT
                            if (result.has("online")) {
                                // A missing "online" key leaves the flag unchanged; the status
                                // below is still updated for a device marked offline, though
                                // getView then draws it as offline.
                                bindingDevices.get(pos).setOnline(result.get("online").getAsBoolean());
                            }
                            // The status key depends on the model: the first three listed models
                            // report "on", the fourth "active", the fifth "power"; true becomes
                            // "ON" and false "OFF", a missing key keeps the old status, and any
                            // other model only gets its online flag. Example:
                            // {"online":true,"power":false} for the fifth model gives online true
                            // and status "OFF". The adapter is then notified after each matched
                            // device so getView redraws from these objects.
                            switch (bindingDevices.get(pos).getModel()) {
                                case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08":
                                    if (result.has("on")) {
                                        bindingDevices.get(pos).setDeviceStatus(result.get("on").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "5eb32204-e8c7-463f-8b8b-7ce712210282":
                                    if (result.has("on")) {
                                        bindingDevices.get(pos).setDeviceStatus(result.get("on").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "87bf601a-64a2-4af6-9fd8-787e75450d2d":
                                    if (result.has("on")) {
                                        bindingDevices.get(pos).setDeviceStatus(result.get("on").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "d294a1e0-45d2-4b40-9797-ed68ff8d523c":
                                    if (result.has("active")) {
                                        bindingDevices.get(pos).setDeviceStatus(result.get("active").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                                    if (result.has("power")) {
                                        bindingDevices.get(pos).setDeviceStatus(result.get("power").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // synchronize device status
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public String logTag() {
        return RoomFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View view = inflater.inflate(R.layout.fragment_room, container, false);

        // The view model is scoped to the activity, so the focused home and room are shared with
        // other fragments of the same activity.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        noDeviceText = view.findViewById(R.id.text_room_no_device);
        gridView = view.findViewById(R.id.room_gridView);

        // default tool bar state
        String toolbarTitle;
        // The title prefers the focused room, then the saved default room, then the generic tab
        // title; the room-list result overwrites it once a default room is resolved.
        if (mainViewModel.getForcusRoom() == null) {
            if(SavedData.getPhoneDefaultRoom() == null) {
                toolbarTitle = getString(R.string.tab_title_room);
            } else {
                toolbarTitle = SavedData.getPhoneDefaultRoom().getRoomDisplayName();
            }
        } else {
            toolbarTitle = mainViewModel.getForcusRoom().getRoomDisplayName();
        }
        // Both toolbar slots combine TYPE_VISIBLE with a room action, and the state is published
        // through the view model's LiveData.
        toolBarState = new ToolBarState(toolbarTitle,
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_ROOM_MANAGE,
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_ROOM_ADD_DEVICE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

        // The adapter is only attached when the device list arrives, so until then the grid is
        // empty and clicks cannot fire.
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if a non-empty device list was loaded while this fragment
        // lived; this pairs with the registration in subscriptionMQTTBroker.
        if(deviceStatusReceiver != null) {
            getActivity().unregisterReceiver(deviceStatusReceiver);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread so views can be touched here; events posted
     * while the fragment is stopped are not received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        // Dispatches on the event title, then on the status from CommonUtils.getEventStatus:
        // "onUpdate" is ignored, "onFailed" shows a toast, and unknown titles or statuses do
        // nothing.
        switch(event.getTitle()){
            case "Room_getRoomList" :
                switch(CommonUtils.getEventStatus(event)){
                    case "onDone" :
                        // The default room from the room-list JSON becomes the focused room and
                        // the device target, renames the toolbar and triggers the device-list
                        // request, so a successful room-list load always continues with a
                        // device-list load.
                        Room roomDone = JsonModel.getDefaultRoom((JsonParser.parseString(event.getResult()).getAsJsonObject()));
                        mainViewModel.setForcusRoom(roomDone);
                        mainViewModel.setDeviceInTargetRoomId(roomDone.getRoomId());
                        // set tool bar state
                        toolBarState.setTitle(roomDone.getRoomDisplayName());
                        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);
                        API.Room_getRoomDeviceList(mainViewModel.getForcusHome().getHomeId(), roomDone.getRoomId());
                        break;
                    case "onUpdate" :
                        break;
                    case "onFailed" :
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                }
                break;
            case "Room_getRoomDeviceList" :
                switch(CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        JsonObject json = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        // The list object is replaced rather than cleared, so the status handler
                        // and click handlers work on the new list from here on.
                        bindingDevices = JsonModel.getRoomDeviceListResult(json);

                        if(bindingDevices.isEmpty()) {
                            noDeviceText.setVisibility(View.VISIBLE);
                        } else {
                            noDeviceText.setVisibility(View.GONE);
                        }

                        // A fresh adapter on each result; -1 is passed as the resource because
                        // getView below inflates grid_device itself. The adapter holds the same
                        // objects as bindingDevices, so status changes made through the list show
                        // on the next redraw.
                        deviceAdapter = new DeviceAdapter(getActivity(), -1);
                        for(BindingDevice device : bindingDevices) {
                            deviceAdapter.add(device);
                        }
                        // after device received, start the broker to get device real-time status
                        if(!bindingDevices.isEmpty()) {
                            subscriptionMQTTBroker();
                        }

                        gridView.setAdapter(deviceAdapter);
                        break;
                    case "onUpdate":
                        break;
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                }
                break;
        }
    }

    /**
     * Declared as an inner, non-static class so getView can call the fragment's getText,
     * getResources and getContext.
     */
    public class DeviceAdapter extends ArrayAdapter<BindingDevice> {

        public LayoutInflater inflater;

        public DeviceAdapter(@NonNull Context context, int resource) {
                super(context, resource);
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when the grid supplies one, so every branch below resets
                // the icon, selection, texts, colours, background and progress bar, or a recycled
                // cell would keep the previous device's look.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.grid_device, null);
                BindingDevice device = getItem(position);

                //get component from grid_device.xml to set the real-time status
                ImageView deviceTypeImageView = convertView.findViewById(R.id.grid_device_view_image_type);
                TextView deviceNameTextView = convertView.findViewById(R.id.grid_device_view_text_device_name);
                TextView deviceStatusTextView = convertView.findViewById(R.id.grid_device_view_text_device_status);
                ProgressBar progressBar = convertView.findViewById(R.id.grid_device_view_process);

                deviceNameTextView.setText(device.getDisplayName());

                // The icon is picked from the same five model ids the status handler knows; any
                // other model gets the unknown icon.
                switch (device.getModel()) {
                    case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08" :
                        deviceTypeImageView.setImageResource(R.drawable.item_light_selected);
                        break;
                    case "5eb32204-e8c7-463f-8b8b-7ce712210282" :
                        deviceTypeImageView.setImageResource(R.drawable.item_light_control_box_selected);
                        break;
                    case "87bf601a-64a2-4af6-9fd8-787e75450d2d" :
                        deviceTypeImageView.setImageResource(R.drawable.item_switch_selected);
                        break;
                    case "d294a1e0-45d2-4b40-9797-ed68ff8d523c" :
                        deviceTypeImageView.setImageResource(R.drawable.item_air_purifier_selected);
                        break;
                    case "109915fb-29a4-4713-8ae0-b544a17a8b1b" :
                        deviceTypeImageView.setImageResource(R.drawable.item_outlet_selected);
                        break;
                    default:
                        deviceTypeImageView.setImageResource(R.drawable.item_unknow_selected);
                        break;
                }

                // Offline wins over any status; an online device with a null status is drawn as
                // unknown, "ON" as selected with enabled colours, and any other value, including
                // "OFF", as off with disabled colours and the gray background.
                if(!device.isOnline()) {
                    deviceTypeImageView.setSelected(false);
                    deviceStatusTextView.setText(getText(R.string.text_offline));
                    deviceNameTextView.setTextColor(getResources().getColor(R.color.color_disable, getContext().getTheme()));
                    deviceStatusTextView.setTextColor(getResources().getColor(R.color.color_disable, getContext().getTheme()));
                    convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
                } else {
                    // device ONLINE
                    if(device.getDeviceStatus() == null) {
                        deviceTypeImageView.setSelected(false);
                        deviceStatusTextView.setText(getText(R.string.text_unknow));
                        deviceNameTextView.setTextColor(getResources().getColor(R.color.color_disable, getContext().getTheme()));
                        deviceStatusTextView.setTextColor(getResources().getColor(R.color.color_disable, getContext().getTheme()));
                        convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
                    } else if (device.getDeviceStatus().equals("ON")){
                        // is ON
                        deviceTypeImageView.setSelected(true);
                        deviceStatusTextView.setText(getText(R.string.text_on));
                        deviceNameTextView.setTextColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
                        deviceStatusTextView.setTextColor(getResources().getColor(R.color.color_enable, getContext().getTheme()));
                        convertView.setBackgroundResource(R.drawable.round_grid_selector);
                    } else {
                        // is OFF
                        deviceTypeImageView.setSelected(false);
                        deviceStatusTextView.setText(getText(R.string.text_off));
                        deviceNameTextView.setTextColor(getResources().getColor(R.color.color_disable, getContext().getTheme()));
                        deviceStatusTextView.setTextColor(getResources().getColor(R.color.color_disable, getContext().getTheme()));
                        convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
                    }
                }
                // Hidden on every redraw, so the spinner shown by onItemClick disappears on the
                // next notifyDataSetChanged, such as the one after that device's MQTT update.
                progressBar.setVisibility(View.GONE);

                return convertView;
        }
    }

    // click the item in list to TURN ON or OFF device
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int targetPosition, long l) {
        // The adapter was filled in list order, so this is the same object as bindingDevices at
        // targetPosition.
        BindingDevice device = deviceAdapter.getItem(targetPosition);

        // Online devices are toggled; offline ones get a dialog offering to unbind them.
        if(device.isOnline()) {
            // first class, display process bar, when gets MQTT update, will going to GONE
            ProgressBar progressBar = view.findViewById(R.id.grid_device_view_process);
            // The spinner is shown before the status check, so for a device with a null status it
            // appears and no command is sent.
            progressBar.setVisibility(View.VISIBLE);

            //second class, set the switch is ON or OFF
            if(device.getDeviceStatus() == null) return;
            // Sends the opposite of the current state through the command that matches the key the
            // handler reads for that model (on, active or power); other models send nothing.
            // Example: status "ON" on the fifth model calls MQTT_power(device, false) and marks it
            // "OFF".
            if(device.getDeviceStatus().equals("ON")) {
                switch(device.getModel()) {
                    case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08" :
                    case "5eb32204-e8c7-463f-8b8b-7ce712210282" :
                    case "87bf601a-64a2-4af6-9fd8-787e75450d2d" :
                        API.MQTT_on(device, false);
                        break;
                    case "d294a1e0-45d2-4b40-9797-ed68ff8d523c" :
                        API.MQTT_active(device, false);
                        break;
                    case "109915fb-29a4-4713-8ae0-b544a17a8b1b" :
                        API.MQTT_power(device, false);
                        break;
                }
                // The local status flips at once without notifying the adapter; the next MQTT
                // update for the device overwrites it with the reported value and redraws the
                // grid.
                bindingDevices.get(targetPosition).setDeviceStatus("OFF");
                return;
            } else if (device.getDeviceStatus().equals("OFF")) {
                switch(device.getModel()) {
                    case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08" :
                    case "5eb32204-e8c7-463f-8b8b-7ce712210282" :
                    case "87bf601a-64a2-4af6-9fd8-787e75450d2d" :
                        API.MQTT_on(device, true);
                        break;
                    case "d294a1e0-45d2-4b40-9797-ed68ff8d523c" :
                        API.MQTT_active(device, true);
                        break;
                    case "109915fb-29a4-4713-8ae0-b544a17a8b1b" :
                        API.MQTT_power(device, true);
                        break;
                }
                bindingDevices.get(targetPosition).setDeviceStatus("ON");
                return;
            }
        } else {
            // device OFFLINE, offer to remove it
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.tip_connection_error)
                    .setMessage(getString(R.string.dialog_ask_remove))
                    .setPositiveButton(getString(R.string.text_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // unbind this device in the cloud
                            new CviAPI(getContext())._3_unBindingDevice(device, 8000, new CviCallBack() {
                                @Override
                                public void onDone(JsonObject obj) {
                                    // On success the reload repeats onViewCreated's branching, so
                                    // the grid refreshes through the same EventBus results; with
                                    // no focused home nothing is reloaded.
                                    Toast.makeText(getActivity(), getString(R.string.text_remove_device_success), Toast.LENGTH_SHORT).show();
                                    // refresh the device list
                                    if(mainViewModel.getForcusHome() != null) {
                                        if(mainViewModel.getForcusRoom() == null) {
                                            if(SavedData.getPhoneDefaultRoom() == null) {
                                                API.Room_getRoomList(mainViewModel.getForcusHome().getHomeId());
                                            } else {
                                                mainViewModel.setForcusRoom(SavedData.getPhoneDefaultRoom());
                                                API.Room_getRoomDeviceList(mainViewModel.getForcusHome().getHomeId(), mainViewModel.getForcusRoom().getRoomId());
                                            }
                                        } else {
                                            API.Room_getRoomDeviceList(mainViewModel.getForcusHome().getHomeId(), mainViewModel.getForcusRoom().getRoomId());
                                        }
                                    }
                                }

                                @Override
                                public void onUpdate(JsonObject obj) { }

                                @Override
                                public void onFailed(CviError err, String message) {
                                    // The failure text from the callback is shown as is.
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { }
                    }).create();
            alertDialog.show();
            // The dialog's buttons exist only after show(), so the delete button is coloured after
            // it.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_red, getContext().getTheme()));
        }
    }

    // long click the item in list to view device status
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int targetPosition, long l) {
        BindingDevice device = deviceAdapter.getItem(targetPosition);
        Bundle bundle = new Bundle();
        bundle.putString("device_id",device.getDeviceID());
        // The device destination gets the raw device id, dashes included, under the "device_id"
        // key.
        navController.navigate(R.id.action_navigation_room_to_navigation_device, bundle);
        // Consumed, so the press does not also fire a click that toggles the device.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so request results are handled only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // load the room list or the devices of the focused room
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no focused home nothing is requested and the grid stays empty; a saved default room
        // is made the focused room first, so later reloads request its device list directly.
        if(mainViewModel.getForcusHome() != null) {
            if(mainViewModel.getForcusRoom() == null) {
                if(SavedData.getPhoneDefaultRoom() == null) {
                    API.Room_getRoomList(mainViewModel.getForcusHome().getHomeId());
                } else {
                    mainViewModel.setForcusRoom(SavedData.getPhoneDefaultRoom());
                    API.Room_getRoomDeviceList(mainViewModel.getForcusHome().getHomeId(), mainViewModel.getForcusRoom().getRoomId());
                }
            } else {
                API.Room_getRoomDeviceList(mainViewModel.getForcusHome().getHomeId(), mainViewModel.getForcusRoom().getRoomId());
            }
        }
    }
}
