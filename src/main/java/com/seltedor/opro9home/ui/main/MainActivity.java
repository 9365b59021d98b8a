/*
 * Hosts the bottom-navigation screens and, on every resume, runs an MQTT sync chain driven by
 * EventBus callbacks. The chain requests the home list, then each home's device list one at a time
 * using homeIndex, collecting the devices into one list. Once every home has answered, a non-empty
 * list goes out in a broker refresh, which is retried up to three times on a non-success reply.
 * Outcomes of the device-list and refresh steps end in loadFocusedHome, which reports a status to
 * MainViewModel and loads the devices of the focused or default home. The view model's toolbar
 * state sets the icons and tags that the two toolbar click handlers switch on, and one reused
 * loading dialog covers the chain.
 */
package com.seltedor.opro9home.ui.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.data.model.Room;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.mvc.JsonModel;
import com.seltedor.opro9home.mvc.SavedData;
import com.seltedor.opro9home.ui.binding.SetupFilterActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private BottomNavigationView bottomNavigationView;
    private NavController navController;

    private MainViewModel mainViewModel;

    private TextView titleView;
    private TextView progressText;
    private ImageView leftImageView;
    private ImageView rightImageView;

    /**
     * The dialog is created lazily by showAlertDialog and kept for the activity's life.
     */
    private AlertDialog alertDialog;
    /**
     * Records the latest request: showAlertDialog sets it and cancelAlertDialog clears it. The
     * delayed close goes ahead only if no show came in between.
     */
    private boolean alertDialogShowing = false;

    /**
     * Replaced as a whole by each home-list reply and indexed by homeIndex while device lists are
     * requested.
     */
    private ArrayList<Home> homes = new ArrayList<>();
    /**
     * Collects devices from every home in one chain run and is sent whole to the broker refresh;
     * it is cleared on resume and after a successful activity result.
     */
    private ArrayList<BindingDevice> devices = new ArrayList<>();
    /**
     * Index of the next home whose device list is requested; each device-list reply, success or
     * failure, advances it by one.
     */
    private int homeIndex = 0;
    /**
     * Broker refresh attempts after a non-success reply. It is reset on success, on resume and
     * after an activity result.
     */
    private int retryCount = 0;
    /**
     * Set by the right toolbar button that launched SetupFilterActivity, and read in
     * onActivityResult to choose between a full re-sync and a navigation round trip.
     */
    private boolean addingDeviceToHome;

    @Override
    public String logTag() {
        return MainActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorStatusBar(this);
        setContentView(R.layout.activity_main);

        bottomNavigationView = findViewById(R.id.nav_view);

        MainViewModelFactory mainViewModelFactory = new MainViewModelFactory(sharedApi);
        // Obtained through ViewModelProvider with this activity as owner, so the instance is
        // scoped to the activity and survives its configuration changes.
        mainViewModel = new ViewModelProvider(MainActivity.this, mainViewModelFactory).get(MainViewModel.class);

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        // The toolbar views are looked up again on each change and kept in the fields.
        mainViewModel.getToolBarStateMutableLiveData().observe(this, new Observer<ToolBarState>() {
            @Override
            public void onChanged(ToolBarState toolBarState) {
                titleView = findViewById(R.id.title);
                leftImageView = findViewById(R.id.leftImageView);
                rightImageView = findViewById(R.id.rightImageView);

                titleView.setText(toolBarState.getTitle());

                updateToolbarButton(leftImageView, toolBarState.getLeftType());
                updateToolbarButton(rightImageView, toolBarState.getRightType());
            }

            // typeCode is a bit set: visibility, then icon and click tag
            public void updateToolbarButton(ImageView imgView, int typeCode) {
                // Each set type flag overwrites both icon and tag, so when several are set the
                // last one checked wins, with TYPE_BACK last. Without TYPE_VISIBLE the tag is
                // blanked, but a type flag checked afterwards still writes a tag onto the hidden
                // view.
                if ((typeCode & ToolBarState.TYPE_VISIBLE) != 0) {
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView.setVisibility(View.GONE);
                    // An empty tag matches no case in toolbarClickLeft or toolbarClickRight, so a
                    // hidden button does nothing.
                    imgView.setTag("");
                }

                if ((typeCode & ToolBarState.TYPE_HOME_MANAGE) != 0) {
                    imgView.setImageResource(R.drawable.navicon_managehome);
                    imgView.setTag("home_manage");
                }
                if ((typeCode & ToolBarState.TYPE_HOME_ADD_DEVICE) != 0) {
                    imgView.setImageResource(R.drawable.navicon_plus);
                    imgView.setTag("home_add_device");
                }
                if ((typeCode & ToolBarState.TYPE_ROOM_ADD_DEVICE) != 0) {
                    imgView.setImageResource(R.drawable.navicon_plus);
                    imgView.setTag("room_add_device");
                }
                if ((typeCode & ToolBarState.TYPE_CREATE_HOME) != 0) {
                    imgView.setImageResource(R.drawable.navicon_plus);
                    imgView.setTag("create_home");
                }
                if ((typeCode & ToolBarState.TYPE_CREATE_ROOM) != 0) {
                    imgView.setImageResource(R.drawable.navicon_plus);
                    imgView.setTag("create_room");
                }
                if ((typeCode & ToolBarState.TYPE_ROOM_MANAGE) != 0) {
                    imgView.setImageResource(R.drawable.navicon_room);
                    imgView.setTag("room_manage");
                }
                if ((typeCode & ToolBarState.TYPE_BACK) != 0) {
                    imgView.setImageResource(R.drawable.navicon_back);
                    imgView.setTag("back");
                }
            }
        });

        // The loading dialog goes up before the first sync; onResume, which follows, cancels it
        // right after sending the home-list request.
        showAlertDialog(getString(R.string.text_now_loading));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and the request code is not checked. After a home-level add
        // the whole chain restarts from the home list. After a room-level add, the screen goes to
        // the room destination and back to home. onResume runs after this method as well and
        // starts the chain again.
        if (resultCode == RESULT_OK) {
            homeIndex = 0;
            retryCount = 0;
            homes.clear();
            devices.clear();

            if (addingDeviceToHome) {
                API.MQTT_getHomeList();
            } else {
                navController.navigate(R.id.action_navigation_home_to_navigation_room);
                navController.navigate(R.id.action_navigation_room_to_navigation_home);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is tied to onStart and onStop, so callbacks posted while the activity is
        // stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // These are the extras of the intent that started the activity. HOME and ROOM are cast
        // without checks, so each must be a Home or Room or be absent. They are reapplied on every
        // resume, so they reset the view model's focus each time the activity comes back.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Home home = (Home) bundle.get("HOME");
            Room room = (Room) bundle.get("ROOM");
            mainViewModel.setForcusHome(home);
            mainViewModel.setForcusRoom(room);
        }

        // Every resume restarts the sync chain from the home list, from the first home with no
        // collected devices and no refresh attempts.
        homeIndex = 0;
        retryCount = 0;
        devices.clear();
        API.MQTT_getHomeList();
        // Called directly, not through cancelAlertDialog, so it needs the dialog created by
        // onCreate and leaves alertDialogShowing unchanged.
        alertDialog.cancel();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        cancelAlertDialog();

        super.onStop();
    }

    /**
     * Runs on the main thread so it can touch views and the dialog. Titles and statuses not listed
     * here, including every onUpdate, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        switch (event.getTitle()) {
            case "MQTT_getHomeList":
                switch (event.getStatus()) {
                    case "onDone":
                        // The reply must be a JSON object; JsonModel turns it into the Home list
                        // that replaces homes.
                        JsonObject respDataHL = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        ArrayList<Home> respHL = JsonModel.getHomeListResult(respDataHL);
                        homes = respHL;
                        // With an empty home list no device list is requested, so this branch does
                        // not reach loadFocusedHome.
                        if (homeIndex < respHL.size()) {
                            API.MQTT_getHomeDeviceList(homes.get(homeIndex).getHomeId());
                        }
                        break;
                    case "onUpdate":
                        break;
                    case "onFailed":
                        // The failure text is shown as JSON if it parses. Otherwise the exact text
                        // "No internet" maps to the localized message, and any other text is shown
                        // as is. The other two failure branches handle text the same way.
                        cancelAlertDialog();

                        try {
                            JsonObject errorHL =
                                    JsonParser.parseString(event.getResult()).getAsJsonObject();
                            String errMessage = errorHL.toString();
                            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
                        } catch (JsonSyntaxException e) {
                            if (event.getResult().equals("No internet")) {
                                Toast.makeText(this, getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, event.getResult(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;
                }

                break;
            case "MQTT_getHomeDeviceList":
                switch (event.getStatus()) {
                    case "onDone":
                        // Advancing before the check makes homeIndex count the homes answered.
                        // With 3 homes, the replies take it to 1, 2 and 3, and at 3 the chain
                        // moves on to the refresh or ends.
                        homeIndex++;
                        JsonObject respDataHDL = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        ArrayList<BindingDevice> respHDL = JsonModel.getHomeDeviceListResult(respDataHDL);
                        devices.addAll(respHDL);

                        int deviceCount = devices.size();
                        if (homeIndex >= homes.size()) {
                            // A non-empty list starts the broker refresh under the loading text.
                            // With no devices there is nothing to refresh, so the focused home
                            // loads at once with "success".
                            if (deviceCount != 0) {
                                homeIndex = 0;
                                showAlertDialog(getString(R.string.text_now_loading));
                                API.MQTT_reflashHomeBroker(devices);
                            } else {
                                cancelAlertDialog();
                                loadFocusedHome("success");
                            }
                        } else {
                            API.MQTT_getHomeDeviceList(homes.get(homeIndex).getHomeId());
                        }
                        break;
                    case "onUpdate":
                        break;
                    case "onFailed":
                        // A failed home is skipped and the chain goes on as after a reply.
                        homeIndex++;

                        try {
                            JsonObject errorHDL =
                                    JsonParser.parseString(event.getResult()).getAsJsonObject();
                            String errMessage = errorHDL.toString();
                            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
                        } catch (JsonSyntaxException e) {
                            if (event.getResult().equals("No internet")) {
                                Toast.makeText(this, getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, event.getResult(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Mirrors the success branch, except that an empty device list reports
                        // "error". The dialog is closed inside loadFocusedHome.
                        if (homeIndex < homes.size()) {
                            API.MQTT_getHomeDeviceList(homes.get(homeIndex).getHomeId());
                        } else if (!devices.isEmpty()) {
                            homeIndex = 0;
                            showAlertDialog(getString(R.string.text_now_loading));
                            API.MQTT_reflashHomeBroker(devices);
                        } else {
                            loadFocusedHome("error");
                        }

                        break;
                }

                break;
            case "MQTT_reflashHomeBroker":
                switch (event.getStatus()) {
                    case "onDone":
                        homeIndex++;
                        JsonObject respDataRHB = JsonParser.parseString(event.getResult()).getAsJsonObject();

                        // The reply must hold both message and status; success needs message
                        // "success" and status 0 together.
                        String msgStr = respDataRHB.get("message").getAsString();
                        int statusInt = respDataRHB.get("status").getAsInt();

                        if (msgStr.equals("success") && statusInt == 0) {
                            retryCount = 0;
                            cancelAlertDialog();
                            Toast.makeText(this,
                                    R.string.tip_synchronous_subscription_completed,
                                    Toast.LENGTH_SHORT).show();
                            loadFocusedHome("success");
                        } else {
                            retryCount++;
                            // retryCount goes to 1, 2 and 3, with a new request each time. A
                            // fourth non-success reply makes it 4, and the chain ends with the
                            // failed toast and "failed".
                            if (retryCount <= 3) {
                                API.MQTT_reflashHomeBroker(devices);
                            } else {
                                cancelAlertDialog();
                                Toast.makeText(this,
                                        R.string.tip_synchronous_subscription_failed,
                                        Toast.LENGTH_SHORT).show();
                                loadFocusedHome("failed");
                            }
                        }

                        // Runs after either branch, including while a retry is still pending,
                        // because no retry calls showAlertDialog. The refresh dialog therefore
                        // closes 800 ms later unless something shows it again.
                        cancelAlertDialog();

                        // Every refresh reply makes a round trip from home to room and back, using
                        // actions that start at the home destination.
                        navController.navigate(R.id.action_navigation_home_to_navigation_room);
                        navController.navigate(R.id.action_navigation_room_to_navigation_home);
                        break;
                    case "onUpdate":
                        break;
                    case "onFailed":
                        cancelAlertDialog();

                        try {
                            JsonObject errorRHB =
                                    JsonParser.parseString(event.getResult()).getAsJsonObject();
                            String errMessage = errorRHB.toString();
                            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();

                        } catch (JsonSyntaxException e) {
                            if (event.getResult().equals("No internet")) {
                                Toast.makeText(this, getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, event.getResult(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A failed refresh is not retried; it ends the chain with "error".
                        loadFocusedHome("error");

                        break;
                }

                break;
        }
    }

    /**
     * If home is not found, ask for home list.
     */
    private void loadFocusedHome(String status) {
        // The status goes to the view model first; in this class its values are "success",
        // "failed" and "error".
        mainViewModel.setFinishMQTT(status);             //代表已經完成
        cancelAlertDialog();

        // Focus order: the home already focused in the view model; otherwise the phone's default
        // home from SavedData, which then becomes the focus; otherwise a home-list request through
        // Home_getHomeList.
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

    @Override
    public void toolbarClickLeft(View view) {
        // The tag written by updateToolbarButton selects the action, and tags not listed do
        // nothing.
        switch ((String) view.getTag()) {
            case "home_manage":
                navController.navigate(R.id.action_navigation_home_to_navigation_home_list);
                break;
            case "room_manage":
                navController.navigate(R.id.action_navigation_room_to_navigation_room_list);
                break;
            case "back":
                // popBackStack returns false when the back stack has nothing to pop, and the
                // activity then finishes.
                boolean isSuccess = navController.popBackStack();
                if (!isSuccess) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void toolbarClickRight(View view) {
        switch ((String) view.getTag()) {
            case "home_add_device" :
                // Both add-device cases start the same screen with request code 100 and the view
                // model's target room id. Only the flag read in onActivityResult differs.
                addingDeviceToHome = true;

                Intent intentHomeAddDevice = new Intent(this, SetupFilterActivity.class);
                intentHomeAddDevice.putExtra("target_room_id", mainViewModel.getDeviceInTargetRoomId());
                startActivityForResult(intentHomeAddDevice, 100);
                break;
            case "room_add_device" :
                addingDeviceToHome = false;

                Intent intentRoomAddDevice = new Intent(this, SetupFilterActivity.class);
                intentRoomAddDevice.putExtra("target_room_id", mainViewModel.getDeviceInTargetRoomId());
                startActivityForResult(intentRoomAddDevice, 100);
                break;
            case "create_home" :
                navController.navigate(R.id.action_navigation_home_list_to_navigation_home_edit);
                break;
            case "create_room" :
                navController.navigate(R.id.action_navigation_room_list_to_navigation_room_edit);
                break;
        }
    }

    /**
     * The close waits 800 ms and is skipped if showAlertDialog ran in the meantime, so a cancel
     * followed at once by a show, as between the last device list and the refresh, leaves the
     * dialog open.
     */
    private void cancelAlertDialog() {
        alertDialogShowing = false;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alertDialog == null) {
                    return;
                }

                if (!alertDialogShowing) {
                    alertDialog.cancel();
                    alertDialog.dismiss();
                }
            }
        }, 800);
    }

    /**
     * The dialog and its view are built once and reused, and later calls only change the text.
     * setLayout comes after show so the size applies to the shown window, at 80% of the full
     * display width: a 1080-pixel-wide display gives 864. It cannot be cancelled by the user.
     */
    private void showAlertDialog(String text) {
        alertDialogShowing = true;

        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).create();
            View view = View.inflate(this, R.layout.view_loading, null);
            progressText = view.findViewById(R.id.progressText);
            progressText.setText(text);
            alertDialog.setView(view);

            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        progressText.setText(text);
        alertDialog.show();

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int width = (int) (dm.widthPixels * 0.8);
        alertDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.setCancelable(false);
    }

    /**
     * Returns the API version text before the first "-[". The version must contain that marker,
     * because indexOf would return -1 and substring would then throw.
     */
    public String getSDKVersion() {
        String versionStr = sharedApi.getVersion();
        return versionStr.substring(0, versionStr.indexOf("-["));
    }
}
