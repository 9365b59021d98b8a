/*
 * Shows the rooms of the home currently focused in the shared MainViewModel, and lets the user
 * either pick one or open its edit screen. onCreateView sets up navigation and the toolbar and,
 * when a home is focused, requests the room list. The answer arrives later as a CallbackEvent on
 * the EventBus, and onEventMainThread parses it into the adapter. Picking a row stores the room in
 * the view model and pops back, while the edit icon in each row navigates forward with the room's
 * details in a Bundle.
 */
package com.seltedor.opro9home.ui.main.room;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class RoomManageFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private MainViewModel mainViewModel;
    /**
     * Replaced by each successful room list reply; the adapter's rows are rebuilt from it every
     * time.
     */
    private ArrayList<Room> rooms = new ArrayList<>();
    private RoomListAdapter adapter;
    private NavController navController;
    @Override
    public String logTag() {
        return RoomManageFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,

                             ViewGroup container, Bundle savedInstanceState) {
        // Looked up on the activity's nav host, so both row picks and edit clicks navigate within
        // that host's graph.
        navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home_list, container, false);

        listView = root.findViewById(R.id.homeListView);
        // With no focused home there is nothing to query, so no request is sent and the list stays
        // empty.
        if (mainViewModel.getForcusHome() == null) {
            logTag();
        } else {
            API.Room_getRoomList(mainViewModel.getForcusHome().getHomeId());
        }

        // The title falls back to the generic home tab title when no home is focused; the first
        // flag set enables back, the second the create-room action.
        mainViewModel.getToolBarStateMutableLiveData().setValue(new ToolBarState(mainViewModel.getForcusHome() == null?getString(R.string.tab_title_home):mainViewModel.getForcusHome().getHomeDisplayName(),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_CREATE_ROOM));

        listView.setOnItemClickListener(this);
        return root;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent messageEvent) {
        String title = messageEvent.getTitle();

        // Only Room_getRoomList events are acted on; events for other requests fall through, and
        // onUpdate is ignored.
        switch (title) {
            case "Room_getRoomList":
                String eventStatus = CommonUtils.getEventStatus(messageEvent);
                switch (eventStatus) {
                    case "onUpdate":
                        break;
                    case "onFailed":
                        CommonUtils.showToast(messageEvent, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onDone":
                        // A successful result string is parsed as a JSON object and converted to
                        // Room objects by JsonModel.
                        JsonObject json = JsonParser.parseString(messageEvent.getResult()).getAsJsonObject();
                        rooms = JsonModel.getRoomListResult(json);
                        // The adapter is created on the first reply and reused after that.
                        // Clearing it before adding keeps a repeated reply from doubling the rows.
                        // The -1 resource is never inflated, because getView inflates its own
                        // layout.
                        if (adapter == null)
                            adapter = new RoomListAdapter(getActivity(), -1);
                        adapter.clear();
                        for(Room room:rooms) {
                            adapter.add(room);
                        }
                        listView.setAdapter(adapter);
                        break;
                }
                break;
        }
    }

    /**
     * Binds each Room to the list_home row layout, showing its display name and wiring its edit
     * icon.
     */
    public class RoomListAdapter extends ArrayAdapter<Room> {

        public LayoutInflater inflater;

        public RoomListAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            view = convertView;
            // Recycled rows are reused as they are; only a null convertView leads to a new
            // inflation.
            if(view == null) {
                view = inflater.inflate(R.layout.list_home, null);
            }

            Room room = getItem(position);
            ImageView editImageView = view.findViewById(R.id.editImageView);
            TextView roomName = view.findViewById(R.id.displayName);

            roomName.setText(room.getRoomDisplayName());
            
            // A fresh listener is set on every bind, so a recycled row always edits the room it
            // currently shows, not the one it was first built for.
            editImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Packs the room's name, id and default flag, together with the focused home
                    // id, under string keys for the room edit destination.
                    Bundle bundle = new Bundle();
                    bundle.putString("display_name", room.getRoomDisplayName());
                    bundle.putString("home_id", mainViewModel.getForcusHome().getHomeId());
                    bundle.putString("room_id", room.getRoomId());
                    bundle.putBoolean("is_default_room", room.isDefaultRoom());
                    navController.navigate(R.id.action_navigation_room_list_to_navigation_room_edit,bundle);
                }
            });

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, whose order matches the last reply's list. Selecting
        // sets both the focused room and the device target room id, then returns to the previous
        // screen instead of moving forward.
        Room room = adapter.getItem(position);
        mainViewModel.setForcusRoom(room);
        mainViewModel.setDeviceInTargetRoomId(room.getRoomId());
        navController.popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the onStart registration, so replies posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
