/*
 * Renames a device. The arguments supply the device id and its current display name, which
 * prefills the text field. Save rejects a blank name, otherwise it sends the rename request. The
 * reply comes over the EventBus while the fragment is started: success shows a toast and pops
 * back, failure shows the error toast and leaves the screen open.
 */
package com.seltedor.opro9home.ui.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 修改裝置名稱 fragment
 */
public class EditDeviceFragment extends BaseFragment implements View.OnClickListener {
    private MainViewModel mainViewModel;
    /**
     * Empty until the "device_id" argument is read in onCreateView.
     */
    private String deviceId = "";
    private ToolBarState toolBarState;
    private Button saveDeviceButton;
    private EditText nameEditText;
    private TextView titleView;
    /**
     * Used only to prefill the name field.
     */
    private String displayName = "";
    private NavController navController;


    @Override
    public String logTag() {
        return EditDeviceFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_device_edit) {
            // The check trims, but the unchanged text is what gets sent. "   " is rejected with a
            // toast, while " Lamp " is sent with its spaces.
            if (nameEditText.getText().toString().trim().isEmpty()) {
                Toast.makeText(getActivity(), R.string.text_enter_device_name, Toast.LENGTH_SHORT).show();
                return;
            }
            // No reply is returned here. The outcome arrives in onEventMainThread under the title
            // "Device_editDeviceName".
            API.Device_editDeviceName(deviceId, nameEditText.getText().toString());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Navigation controller of the activity's nav host, used to pop back after a successful
        // rename.
        this.navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_device_edit, container, false);
        titleView = root.findViewById(R.id.text_view_device_edit);
        nameEditText = root.findViewById(R.id.edit_text_device_edit);
        saveDeviceButton = root.findViewById(R.id.btn_device_edit);

        // Activity-scoped and shared with other screens. Here it is used only to publish the
        // toolbar state.
        mainViewModel = (new ViewModelProvider(getActivity())).get(MainViewModel.class);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("device_id");
            displayName = bundle.getString("display_name");
            nameEditText.setText(displayName);
        }
        // Toolbar with the edit title, visible with a back button and no right-side action.
        toolBarState = new ToolBarState(getString(R.string.tab_title_device_edit),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);
        saveDeviceButton.setOnClickListener(this);

        return root;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        // Every CallbackEvent posted reaches this subscriber, so only the rename title is acted on
        // and all others fall through.
        switch (event.getTitle()) {
            case "Device_editDeviceName":
                switch (CommonUtils.getEventStatus(event)) {
                    case "onDone":
                        Toast.makeText(getActivity(), R.string.text_rename_device_success, Toast.LENGTH_SHORT).show();
                        // Leaves the screen only after the server confirms the rename.
                        navController.popBackStack();
                        break;
                    case "onFailed":
                        // On failure the screen stays open with the typed name, so the user can
                        // retry.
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
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so rename replies are only handled
        // while the fragment is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
