/*
 * Lets the user move a device to another room of the focused home. onCreateView reads the device
 * id from the arguments, preselects the view model's focused room and requests the room list.
 * Replies arrive as CallbackEvent objects on the EventBus, and only between onStart and onStop,
 * while the fragment is registered. The room-list reply fills the adapter and checks the row that
 * matches the selection. Tapping a row changes the selection and its check mark. The save button
 * sends the move, and on success the focused room is updated and the screen pops back.
 */
package com.seltedor.opro9home.ui.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.model.Room;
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

public class DeviceChangeRoomFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView roomListView;
    private RoomListAdapter roomAdapter;
    private MainViewModel mainViewModel;
    /**
     * Filled from the "device_id" argument and kept as an empty string when the fragment has no
     * arguments.
     */
    private String deviceId = "";
    /**
     * Starts as the focused room and is replaced on each row tap. It is the room sent on save and
     * written back to the view model on success.
     */
    private Room selectedRoom;
    /**
     * Index of the checked row. The adapter's field initializer reads it when the adapter is
     * built, and getView writes it back whenever the checked row is drawn.
     */
    private int checkedPosition = 0;
    private NavController navController;
    private FragmentActivity activity;

    @Override
    public String logTag() {
        return DeviceChangeRoomFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_save_change_room) {
            // The move result does not come back as a return value. It arrives later in
            // onEventMainThread under the title "Device_moveDevice".
            API.Device_moveDevice(deviceId, selectedRoom.getRoomId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        if (activity != null) {
            // Only set when an activity is attached. popBackStack after a successful move relies
            // on it.
            this.navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        }
        View root = inflater.inflate(R.layout.fragment_device_change_room, container, false);
        roomListView = root.findViewById(R.id.list_view_change_room);
        Button confirmButton = root.findViewById(R.id.btn_save_change_room);

        // Scoped to the activity, so the focused home and room are shared with other screens that
        // use the same MainViewModel.
        mainViewModel = (new ViewModelProvider(getActivity())).get(MainViewModel.class);
        // The toolbar flags are combined with bitwise OR: visible plus a back button, with
        // TYPE_NONE as the third value.
        mainViewModel.getToolBarStateMutableLiveData().setValue(new ToolBarState(getString(R.string.tab_title_room_list),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE));

        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("device_id");
            // Because the focused room is the initial selection, saving without tapping any row
            // sends the focused room's id.
            selectedRoom = mainViewModel.getForcusRoom();
            // Requests the rooms of the focused home. The reply is handled in the
            // "Room_getRoomList" branch below.
            API.Room_getRoomList(mainViewModel.getForcusHome().getHomeId());
        }

        roomListView.setOnItemClickListener(this);
        confirmButton.setOnClickListener(this);
        return root;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        // Dispatches first on the event title, then on the status string from CommonUtils.
        // onUpdate and unknown statuses are ignored.
        switch (event.getTitle()) {
            case "Device_moveDevice":
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        Toast.makeText(getActivity(), R.string.text_move_device_success, Toast.LENGTH_SHORT).show();
                        // The focused room changes only after the server confirms the move, so the
                        // previous screen sees the new room once this one pops.
                        mainViewModel.setForcusRoom(selectedRoom);
                        navController.popBackStack();
                        break;
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onUpdate":
                        break;
                    default:
                        break;
                }
                break;
            case "Room_getRoomList":
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        // The result arrives as a JSON string. It is parsed into an object, and
                        // JsonModel turns it into the room list.
                        JsonObject jsonObject = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        ArrayList<Room> rooms = JsonModel.getRoomListResult(jsonObject);
                        // A new adapter is built each time the list arrives. Since getView is
                        // overridden, the resource id given to ArrayAdapter is not used for
                        // inflation.
                        roomAdapter = new RoomListAdapter(activity, -1);
                        // Example: with rooms [A, B, C] and B selected, i = 1 matches, so
                        // checkedPosition and the adapter's index become 1 and only B shows the
                        // check. If nothing matches, the adapter keeps the checkedPosition value
                        // it read when it was built.
                        for (int i = 0; i < rooms.size(); i++) {
                            if (rooms.get(i).getRoomId().equals(selectedRoom.getRoomId())) {
                                checkedPosition = i;
                                roomAdapter.setCheckedPosition(i);
                            }
                            roomAdapter.add(rooms.get(i));
                        }
                        roomListView.setAdapter(roomAdapter);
                        break;
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onUpdate":
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Changes only the local selection. Nothing is sent until the save button is pressed.
        selectedRoom = roomAdapter.getItem(position);
        roomAdapter.setCheckedPosition(position);
        // Redraws the visible rows so the old check mark hides and the new one shows.
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Declared as an inner class so it can read and write the fragment's checkedPosition.
     */
    public class RoomListAdapter extends ArrayAdapter<Room> {

        public LayoutInflater inflater;
        private int selectedIndex = checkedPosition;

        public RoomListAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCheckedPosition(int position) {
            selectedIndex = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Inflated with no parent, so layout attributes on the row layout's root view are
                // not applied.
                v = inflater.inflate(R.layout.list_change_room, null);
            }
            Room room = getItem(position);
            TextView roomTextView = v.findViewById(R.id.text_view_change_room_name);
            ImageView checkImageView = v.findViewById(R.id.image_view_room_checked);
            roomTextView.setText(room.getRoomDisplayName());

            // Each row sets its text and check visibility every time, so a recycled convertView
            // carries no mark from an earlier row.
            if (selectedIndex == position) {
                // Drawing the checked row writes its index back, which keeps the fragment field in
                // step with the adapter.
                checkedPosition = position;
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so replies posted while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
