/*
 * Shows the devices bound to the focused home as a grid. A tap toggles an online device, a tap on
 * an offline device offers to unbind it, and a long press opens the device page. Requests go out
 * through API, and their results come back as CallbackEvent objects on the EventBus, which reach
 * this fragment only between onStart and onStop. onViewCreated starts the chain by asking for the
 * home list or the device list, and a home-list result in turn asks for the device list. Once
 * devices load, a DeviceStatusReceiver is registered and status is requested. Its messages reach
 * statusHandler, which updates the shared devices list and redraws the grid. The activity-scoped
 * MainViewModel holds the focus home, room and device and the toolbar state.
 */
package com.seltedor.opro9home.ui.main.home;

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
import com.seltedor.opro9home.data.model.Home;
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

public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Title and button flags pushed to the shared view model. The title is replaced with the
     * home's name when a home-list result arrives.
     */
    private ToolBarState toolBarState;
    private TextView noDeviceText;
    private GridView gridView;
    private NavController navController;
    private MainViewModel mainViewModel;
    /**
     * Replaced on each device-list result, then changed in place by statusHandler and onItemClick.
     * The adapter is filled with these same objects, so those changes show after the grid is
     * redrawn.
     */
    private ArrayList<BindingDevice> devices = new ArrayList<>();
    /**
     * Filled either by a home-list result, which appends copies holding only id and display name,
     * or by a room-list result, which replaces it. An empty list makes onItemLongClick fetch rooms
     * before navigating.
     */
    private ArrayList<Room> rooms = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    /**
     * Created and registered on the first non-empty device list and unregistered in onDestroy. It
     * stays null if no devices ever loaded.
     */
    private DeviceStatusReceiver deviceStatusReceiver;

    /**
     * Values of Message.what that statusHandler accepts. All four are handled by the same code.
     */
    public final static int MSG_LAST_STATE = -1;
    public final static int MSG_STATUS_UPDATE = 0;
    public final static int MSG_DEVICE_ATTACH = 1;
    public final static int MSG_DEVICE_DETACH = 2;

    @Override
    public String logTag()
    {
        return HomeFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Looked up from the activity's navigation host. setBundleFocusDeviceAndFocusRoom uses it
        // to open the device page.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        noDeviceText = root.findViewById(R.id.text_home_no_device);
        gridView = root.findViewById(R.id.home_gridView);
        // Scoped to the activity, so focus home, room, device and toolbar state are shared with
        // the activity's other fragments.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        // Title fallback order: the focus home's name, then the default home saved on the phone,
        // then the generic tab title string.
        String homeName = "";
        if (mainViewModel.getForcusHome() == null){
            if (SavedData.getPhoneDefaultHome() == null){
                homeName = getString(R.string.tab_title_home);
            } else {
                homeName = SavedData.getPhoneDefaultHome().getHomeDisplayName();
            }
        } else {
            homeName = mainViewModel.getForcusHome().getHomeDisplayName();
        }
        // Each toolbar slot takes the visible bit ORed with its own type bit.
        toolBarState = new ToolBarState(homeName,
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_HOME_MANAGE,
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_HOME_ADD_DEVICE);
        // setValue must run on the main thread, which onCreateView does.
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        return root;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (deviceStatusReceiver != null) {
            getActivity().unregisterReceiver(deviceStatusReceiver);
        }
    }

    /**
     * Delivered on the main thread, so the cases can touch views and call setValue directly. Each
     * case switches on the status string: onDone parses the result, onFailed shows a toast, and
     * onUpdate does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        switch (event.getTitle()) {
            case "Home_getHomeList":{
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        JsonObject result = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        // The default home in the result becomes the focus home before its rooms
                        // and devices are read.
                        Home home = JsonModel.getDefaultHome(result);
                        mainViewModel.setForcusHome(home);
                        Room[] array = home.getRooms();
                        // Appends a copy of each room. A room flagged as default sets both the
                        // target room id and the focus room; if several are flagged the last one
                        // wins, and if none is flagged the earlier values stay.
                        for (int j = 0; j < home.getRooms().length; j++) {
                            Room mRoom = new Room();
                            mRoom.setRoomId(array[j].getRoomId());
                            mRoom.setRoomDisplayName(array[j].getRoomDisplayName());
                            rooms.add(mRoom);
                            if (array[j].isDefaultRoom()) {
                                mainViewModel.setDeviceInTargetRoomId(array[j].getRoomId());
                                mainViewModel.setForcusRoom(array[j]);
                            }
                        }
                        // Retitles the toolbar with the loaded home's name. setValue republishes
                        // the same state object so observers see the change.
                        toolBarState.setTitle(home.getHomeDisplayName());
                        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);
                        // The device list for this home comes back as a Home_getHomeDeviceList
                        // event.
                        API.Home_getHomeDeviceList(home.getHomeId());
                        break;
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onUpdate":
                        break;
                }
            }break;
            case "Room_getRoomList":{
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        JsonObject result = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        // A room-list result is only requested by onItemLongClick, so after
                        // storing the rooms the pending navigation to the device page continues
                        // here.
                        rooms = JsonModel.getRoomListResult(result);
                        setBundleFocusDeviceAndFocusRoom();
                        break;
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onUpdate":
                        break;
                }
            }break;
            case "Home_getHomeDeviceList":{
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        JsonObject result = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        // With an empty list the no-device text is shown and no status
                        // subscription is made.
                        devices = JsonModel.getHomeDeviceListResult(result);
                        noDeviceText.setVisibility((!devices.isEmpty()) ? View.GONE : View.VISIBLE);
                        // The adapter is created once and refilled afterwards. Resource -1 is
                        // never used because getView inflates its own layout.
                        if (deviceAdapter == null) {
                            deviceAdapter = new DeviceAdapter(getActivity(), -1);
                        } else {
                            deviceAdapter.clear();
                        }
                        for(BindingDevice device : devices) {
                            deviceAdapter.add(device);
                        }
                        gridView.setAdapter(deviceAdapter);
                        if (!devices.isEmpty()) {
                            subscriptionMQTTBroker();
                        }
                        break;
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onUpdate":
                        break;
                }
            }break;
        }
    }

    /**
     * Puts the focus device's id in the bundle under "device_id" and makes the room whose id
     * equals the device's room id the focus room, then navigates. If no room matches, the focus
     * room stays as it was. The focus device must already be set, as onItemLongClick does.
     */
    private void setBundleFocusDeviceAndFocusRoom() {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", mainViewModel.getForcusDevice().getDeviceID());
        for (Room mRoom : rooms) {
            if (mRoom.getRoomId().equals(mainViewModel.getForcusDevice().getRoomID())) {
                mainViewModel.setForcusRoom(mRoom);
            }
        }
        navController.navigate(R.id.action_navigation_home_to_navigation_device, bundle);
    }

    private void subscriptionMQTTBroker() {
        // Registers only once. Later device loads skip to the status request.
        if (deviceStatusReceiver == null) {
            IntentFilter deviceStatusIntentFilter = new IntentFilter();
            deviceStatusIntentFilter.addAction(DeviceStatusReceiver.GET_STATUS_ACTION);
            deviceStatusIntentFilter.addAction(DeviceStatusReceiver.DEVICE_ATTACH_ACTION);
            deviceStatusIntentFilter.addAction(DeviceStatusReceiver.DEVICE_DETACH_ACTION);
            deviceStatusIntentFilter.addAction(DeviceStatusReceiver.UPDATE_STATUS_ACTION);
            deviceStatusReceiver = new DeviceStatusReceiver(statusHandler);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            getActivity().registerReceiver(deviceStatusReceiver, deviceStatusIntentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // Asks for the status of every current device. The replies arrive as broadcasts that the
        // receiver passes to statusHandler.
        API.MQTT_requestDeviceStatus(devices);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment.
     * handleMessage runs there, which lets it notify the adapter.
     */
    private Handler statusHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STATUS_UPDATE:
                case MSG_DEVICE_ATTACH:
                case MSG_DEVICE_DETACH:
                case MSG_LAST_STATE:
                    // The message bundle carries "device_id" and a JSON "data" string. A stored id
                    // matches after its hyphens are stripped, so "ab-cd" matches "abcd".
                    for (int i = 0; i< devices.size(); i++) {
                        if (devices.get(i).getDeviceID().replace("-", "").equals(msg.getData().getString("device_id"))) {
                            JsonObject object = JsonParser.parseString(msg.getData().getString("data")).getAsJsonObject();
                            // "online" is read for every model, including models not listed below.
                            if (object.has("online")) {
                                devices.get(i).setOnline(object.get("online").getAsBoolean());
                            }
                            // Each model keeps its power state under its own boolean key (active,
                            // on or power), mapped to "ON" or "OFF". If the key is absent, or the
                            // model is not listed, the status is left unchanged.
                            switch (devices.get(i).getModel()) {
                                case "d294a1e0-45d2-4b40-9797-ed68ff8d523c":
                                    if (object.has("active")) {
                                        devices.get(i).setDeviceStatus(object.get("active").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "87bf601a-64a2-4af6-9fd8-787e75450d2d":
                                    if (object.has("on")) {
                                        devices.get(i).setDeviceStatus(object.get("on").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                                    if (object.has("power")) {
                                        devices.get(i).setDeviceStatus(object.get("power").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "5eb32204-e8c7-463f-8b8b-7ce712210282":
                                    if (object.has("on")) {
                                        devices.get(i).setDeviceStatus(object.get("on").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                                case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08":
                                    if (object.has("on")) {
                                        devices.get(i).setDeviceStatus(object.get("on").getAsBoolean() ? "ON" : "OFF");
                                    }
                                    break;
                            }
                            // Redraws the grid after each matching device.
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggling needs the device to be online with a known status. An offline device goes to
        // the unbind dialog instead.
        BindingDevice device = deviceAdapter.getItem(position);
        if (device.isOnline()) {
            ProgressBar progressBar = view.findViewById(R.id.grid_device_view_process);
            // The spinner stays until the grid is next redrawn, because getView always hides it.
            // The status reply handled by statusHandler causes such a redraw.
            progressBar.setVisibility(View.VISIBLE);
            // With no known status, no command is sent and the spinner stays visible.
            if (device.getDeviceStatus() == null) {
                return;
            } else {
                if (device.getDeviceStatus().equals("ON")) {
                    // The model picks the command. The three models grouped first use MQTT_on, and
                    // the other two use MQTT_active or MQTT_power.
                    switch (device.getModel()) {
                        case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08": //Light
                        case "5eb32204-e8c7-463f-8b8b-7ce712210282": //LightControlBox
                        case "87bf601a-64a2-4af6-9fd8-787e75450d2d": //Switch
                            API.MQTT_on(device, false);
                            break;
                        case "d294a1e0-45d2-4b40-9797-ed68ff8d523c": //AirPurifier
                            API.MQTT_active(device, false);
                            break;
                        case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                            API.MQTT_power(device, false);
                            break;
                    }
                    // The local status flips even for a model with no command, and the grid is not
                    // redrawn here.
                    devices.get(position).setDeviceStatus("OFF");
                } else if (device.getDeviceStatus().equals("OFF")) {
                    switch (device.getModel()) {
                        case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08": //Light
                        case "5eb32204-e8c7-463f-8b8b-7ce712210282": //LightControlBox
                        case "87bf601a-64a2-4af6-9fd8-787e75450d2d": //Switch
                            API.MQTT_on(device, true);
                            break;
                        case "d294a1e0-45d2-4b40-9797-ed68ff8d523c": //AirPurifier
                            API.MQTT_active(device, true);
                            break;
                        case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                            API.MQTT_power(device, true);
                            break;
                    }
                    devices.get(position).setDeviceStatus("ON");
                }
            }
        } else {
            // The positive button unbinds the device through CviAPI, and the negative button only
            // closes the dialog.
            AlertDialog alert =
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.tip_connection_error)
                            .setMessage(getString(R.string.dialog_ask_remove))
                            .setPositiveButton(getString(R.string.text_delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CviAPI cviAPI = new CviAPI(getContext());
                                    cviAPI._3_unBindingDevice(device, 8000, new CviCallBack() {
                                        @Override
                                        public void onUpdate(JsonObject json) {
                                        }
                                        @Override
                                        public void onDone(JsonObject json) {
                                            Toast.makeText(getActivity(), getString(R.string.text_remove_device_success), Toast.LENGTH_SHORT).show();
                                            // After a successful unbind, reloads the device list
                                            // of the focus home, else of the saved default home.
                                            // If neither is set, it reloads the home list, which
                                            // then loads the devices.
                                            if (mainViewModel.getForcusHome() == null) {
                                                if (SavedData.getPhoneDefaultHome() == null) {
                                                    API.Home_getHomeList();
                                                } else {
                                                    API.Home_getHomeDeviceList(SavedData.getPhoneDefaultHome().getHomeId());
                                                }
                                            } else {
                                                API.Home_getHomeDeviceList(mainViewModel.getForcusHome().getHomeId());
                                            }
                                        }
                                        @Override
                                        public void onFailed(CviError cviError, String s) {
                                            Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            alert.show();
            // getButton returns null until the dialog is shown, so the positive button is
            // recoloured only after show().
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_red, getContext().getTheme()));
        }
    }

    /**
     * Stores the focus device and opens its page. If rooms are not loaded yet, they are fetched
     * first and the Room_getRoomList handler continues the navigation. Returns true, so the long
     * press is consumed and no click toggles the device.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        BindingDevice device = deviceAdapter.getItem(position);
        mainViewModel.setForcusDevice(device);
        if (rooms.isEmpty()) {
            // Uses the focus home's id to fetch its rooms.
            API.Room_getRoomList(mainViewModel.getForcusHome().getHomeId());
        } else {
            setBundleFocusDeviceAndFocusRoom();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so results that arrive while the
        // fragment is stopped never reach onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * An inner class, so getView can use the fragment's getText, getResources and getActivity.
     */
    public class DeviceAdapter extends ArrayAdapter<BindingDevice> {

        public LayoutInflater inflater;

        public DeviceAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell. Each status branch below resets selection, status text,
            // colours and background, so none of these carry over from another device. The icon is
            // set only when the model is non-null.
            if (convertView == null) {
                // Inflated without a parent, so the layout root's own layout parameters are not
                // applied against the grid.
                convertView = inflater.inflate(R.layout.grid_device, null);
            }
            BindingDevice row = getItem(position);
            ImageView imageView = convertView.findViewById(R.id.grid_device_view_image_type);
            TextView textView_name = convertView.findViewById(R.id.grid_device_view_text_device_name);
            TextView textView_status = convertView.findViewById(R.id.grid_device_view_text_device_status);
            ProgressBar progressBar = convertView.findViewById(R.id.grid_device_view_process);
            textView_name.setText(row.getDisplayName());
            if (row.getModel() != null) {
                // The model id selects the icon. Any unlisted model gets the unknown icon.
                switch (row.getModel()) {
                    case "d294a1e0-45d2-4b40-9797-ed68ff8d523c":
                        imageView.setImageResource(R.drawable.item_air_purifier_selected);
                        break;
                    case "87bf601a-64a2-4af6-9fd8-787e75450d2d":
                        imageView.setImageResource(R.drawable.item_switch_selected);
                        break;
                    case "5eb32204-e8c7-463f-8b8b-7ce712210282":
                        imageView.setImageResource(R.drawable.item_light_control_box_selected);
                        break;
                    case "109915fb-29a4-4713-8ae0-b544a17a8b1b":
                        imageView.setImageResource(R.drawable.item_outlet_selected);
                        break;
                    case "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08":
                        imageView.setImageResource(R.drawable.item_light_selected);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.item_unknow_selected);
                        break;
                }
            }
            // Online with "ON" gives a selected icon and highlighted colours. Online with a null
            // status shows "unknown", and online with any other status shows "off", both in
            // disabled colours. Offline shows "offline" in the same disabled style.
            if (row.isOnline()) {
                if (row.getDeviceStatus() == null) {
                    imageView.setSelected(false);
                    textView_status.setText(getText(R.string.text_unknow));
                    textView_name.setTextColor(getResources().getColor(R.color.color_disable, getActivity().getTheme()));
                    textView_status.setTextColor(getResources().getColor(R.color.color_disable, getActivity().getTheme()));
                    convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
                } else if (row.getDeviceStatus().equals("ON")) {
                    imageView.setSelected(true);
                    textView_status.setText(getText(R.string.text_on));
                    textView_name.setTextColor(getResources().getColor(R.color.color_white, getActivity().getTheme()));
                    textView_status.setTextColor(getResources().getColor(R.color.color_enable, getActivity().getTheme()));
                    convertView.setBackgroundResource(R.drawable.round_grid_selector);
                } else {
                    imageView.setSelected(false);
                    textView_status.setText(getText(R.string.text_off));
                    textView_name.setTextColor(getResources().getColor(R.color.color_disable, getActivity().getTheme()));
                    textView_status.setTextColor(getResources().getColor(R.color.color_disable, getActivity().getTheme()));
                    convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
                }
            } else {
                imageView.setSelected(false);
                textView_status.setText(getText(R.string.text_offline));
                textView_name.setTextColor(getResources().getColor(R.color.color_disable, getActivity().getTheme()));
                textView_status.setTextColor(getResources().getColor(R.color.color_disable, getActivity().getTheme()));
                convertView.setBackgroundResource(R.drawable.round_grid_selector_gray);
            }
            // Hides the spinner that onItemClick showed for this cell.
            progressBar.setVisibility(View.GONE);
            return convertView;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing is loaded here while getFinishMQTT is null. Otherwise the same fallback as the
        // toolbar title is used, and the saved default home is also stored as the focus home so
        // that onItemLongClick and the reload after an unbind can use it.
        if (mainViewModel.getFinishMQTT() != null) {
            if (mainViewModel.getForcusHome() == null) {
                if (SavedData.getPhoneDefaultHome() == null) {
                    API.Home_getHomeList();
                } else {
                    mainViewModel.setForcusHome(SavedData.getPhoneDefaultHome());
                    API.Home_getHomeDeviceList(SavedData.getPhoneDefaultHome().getHomeId());
                }
            } else {
                API.Home_getHomeDeviceList(mainViewModel.getForcusHome().getHomeId());
            }
        }
    }

}
