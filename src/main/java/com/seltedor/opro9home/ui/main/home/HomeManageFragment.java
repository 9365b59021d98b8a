/*
 * Shows the user's homes in a list and lets them pick one or open its edit screen. When the view
 * is created, the fragment sets the shared toolbar state and requests the home list. While the
 * fragment is started it is registered on EventBus, and a Home_getHomeList event with status
 * onDone is parsed into Home objects and loaded into a new adapter. Tapping a row stores that home
 * and its default room in the activity-scoped MainViewModel and pops back. Tapping a row's edit
 * icon navigates to the edit screen, passing the home's name, id and default flag as arguments.
 */
package com.seltedor.opro9home.ui.main.home;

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
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.data.model.Room;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.mvc.JsonModel;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeManageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Navigation controller of the activity's nav_host_fragment. It is used both to pop back after
     * a pick and, from the adapter, to open the edit screen.
     */
    private NavController navController;
    private MainViewModel mainViewModel;
    /**
     * Replaced by a new adapter on each successful list response and null until the first one
     * arrives; onItemClick reads from it.
     */
    private HomeListAdapter homeAdapter;
    private ListView homeListView;

    @Override
    public String logTag(){
        return HomeManageFragment.class.getSimpleName();
    }
    public HomeManageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_list, container, false);

        // activity scope, shared with the other fragments of the activity
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        // Resolved through the activity, so it does not depend on the freshly inflated view being
        // attached to the navigation host.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        /**
         * findViewById need to be implemented from inflated R.layout.**, do not forget pass in 'view' as well
         */
        homeListView = view.findViewById(R.id.homeListView);

        // Publishes this screen's toolbar through the shared view model: the first flag set asks
        // for a visible back control, the second for a visible create-home action, each built by
        // OR-ing bit flags.
        mainViewModel.getToolBarStateMutableLiveData().setValue(
                new ToolBarState(
                        getString(R.string.tab_title_all_home), // fragment name
                        ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK,
                        ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_CREATE_HOME));

        // Fires the home-list request; the rows arrive later in onEventMainThread, so the list
        // stays empty until then.
        API.Home_getHomeList();

        // The fragment itself handles row taps, while the edit icon inside each row gets its own
        // listener in getView.
        homeListView.setOnItemClickListener(this);

        return view;
    }

    /**
     * Runs on the main thread because it touches views and shows toasts; events with any other
     * title fall to default and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        switch (event.getTitle()) {
            case "Home_getHomeList":
                switch (CommonUtils.getEventStatus(event)) {
                    case "onFailed":
                        // On failure only a toast is shown, and whatever list is already displayed
                        // stays as it was.
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        return;
                    case "onUpdate": // feedback with variable information
                        break;
                    case "onDone": // success with server response
                        // The response string is parsed with Gson as a JSON object and handed to
                        // JsonModel to build the Home models.
                        ArrayList<Home> homes = JsonModel.getHomeListResult(
                                JsonParser.parseString(
                                        event.getResult()).getAsJsonObject()); // Gson lib
                        // The resource id -1 is never used, because getView is overridden and
                        // inflates list_home itself.
                        homeAdapter = new HomeListAdapter(getActivity(), -1);

                        for (Home h : homes) {
                            homeAdapter.add(h);
                        }

                        // Setting a new adapter replaces the rows from any earlier response, so a
                        // repeated response does not add duplicates.
                        homeListView.setAdapter(homeAdapter);
                        break;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the homes in the order the response listed them.
        Home thisHome = homeAdapter.getItem(position);
        // The picked home becomes the focused home for the other fragments that share
        // MainViewModel.
        mainViewModel.setForcusHome(thisHome);

        if (thisHome != null) {
            Room[] rooms = thisHome.getRooms();
            // Every room flagged as default overwrites the target room id and the focused room, so
            // if two rooms are flagged the last one wins. If none is flagged, the previously
            // focused room is kept.
            for (int i = 0; i<thisHome.getRooms().length; i++ ) {
                if (rooms[i].isDefaultRoom()) {
                    mainViewModel.setDeviceInTargetRoomId(rooms[i].getRoomId());
                    mainViewModel.setForcusRoom(rooms[i]);
                }
            }
        }
        // Goes back instead of navigating forward; the choice reaches the previous screen through
        // the view model, not through arguments.
        navController.popBackStack();
    }

    // helper class
    public class HomeListAdapter extends ArrayAdapter<Home> {

        /**
         * Obtained once from the context's system service in the constructor and reused for every
         * row.
         */
        public LayoutInflater inflater;

        // constructor
        // initialize LayoutInflater inflater once finished constructor
        public HomeListAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // get view by inflate layout, it will return the view object so directly used in return
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as it is; list_home is inflated, with no parent, only
            // when no row view is passed in.
            if (convertView == null) convertView = inflater.inflate(R.layout.list_home, null);

            // Final so the click listener can capture this row's home. Because the listener is set
            // again on every getView call, a recycled row always opens the home it currently
            // shows.
            final Home thisHome = getItem(position);

            ImageView homeEditImageView = convertView.findViewById(R.id.editImageView);
            TextView displayNameTextView = convertView.findViewById(R.id.displayName);
            displayNameTextView.setText(thisHome.getHomeDisplayName());

            homeEditImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The bundle carries the row's name, id and default flag under these keys to
                    // the home-edit destination.
                    bundle.putString("display_name", thisHome.getHomeDisplayName());
                    bundle.putString("home_id", thisHome.getHomeId());
                    bundle.putBoolean("is_default_home", thisHome.isDefaultHome());

                    navController.navigate(R.id.action_navigation_home_list_to_navigation_home_edit, bundle);
                }
            });

            return convertView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so responses delivered while the fragment is
        // stopped are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring the registration made after super.onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
