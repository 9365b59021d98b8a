/*
 * Screen for adding, renaming or deleting a home. The arguments decide the mode: a home id
 * switches it from add to edit, and a non-default home also shows the delete button. Button
 * presses start API calls whose outcomes come back later as CallbackEvents through EventBus,
 * matched by title. A done event shows a toast and pops back, and a delete also clears the focus
 * home and room in the shared MainViewModel. Events are received only between onStart and onStop.
 */
package com.seltedor.opro9home.ui.main.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import androidx.lifecycle.ViewModelProviders;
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

public class EditHomeFragment extends BaseFragment implements View.OnClickListener{

    private NavController navController;
    private ToolBarState toolBarState;
    private MainViewModel viewModel;

    private Button addOrEditButton;
    private Button deleteButton;

    private EditText homeNameEdit;
    private TextView titleView;

    /**
     * An empty homeId means add mode; it stays empty when no arguments are passed.
     */
    private String homeId = "";
    private String displayName = "";
    private boolean isDefaultHome = false;

    /**
     * Confirming only starts API.Home_deleteHome; the screen stays open until the Home_deleteHome
     * event arrives.
     */
    private void showDeleteAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getString(R.string.text_delete_home));
        alertDialogBuilder.setMessage(getString(R.string.text_delete_home_confirm_question) + " " + displayName + "?");

        alertDialogBuilder.setPositiveButton(getString(R.string.text_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                API.Home_deleteHome(homeId);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alertDialogBuilder.create();
        // The dialog's buttons exist only once it is shown, so their colors are set in the show
        // listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                Button btnDelete = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnDelete.setTextColor(getResources().getColor(R.color.color_warning));

                Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnCancel.setTextColor(getResources().getColor(R.color.color_assist_icon));
            }
        });

        dialog.show();
    }

    @Override
    public String logTag() {
        return EditHomeFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home_delete: {
                showDeleteAlertDialog();
                break;
            }
            case R.id.btn_home_add_or_edit: {
                // The name is checked after trimming, so a blank or spaces-only name only shows a
                // hint, but the untrimmed text is what gets sent: "  Den " is saved with its
                // spaces.
                if (homeNameEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.text_enter_home_name, Toast.LENGTH_SHORT).show();
                } else {
                    // A null or empty id means add; any other id renames that home and sends
                    // isDefaultHome back unchanged.
                    if (homeId == null || homeId.isEmpty()) {
                        API.Home_addNewHome(homeNameEdit.getText().toString());
                    } else {
                        API.Home_editHome(homeId, homeNameEdit.getText().toString(), isDefaultHome);
                    }
                }
                break;
            }

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is the activity's nav host controller; popBackStack on it later closes this screen.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        View root = inflater.inflate(R.layout.fragment_home_edit, container, false);

        titleView = root.findViewById(R.id.text_view_home_add_or_edit);
        homeNameEdit = root.findViewById(R.id.edit_text_home_add_or_edit);
        addOrEditButton = root.findViewById(R.id.btn_home_add_or_edit);
        deleteButton = root.findViewById(R.id.btn_home_delete);

        // Scoped to the activity, so this is the same MainViewModel instance the activity's other
        // fragments use.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        // Hidden first so that add mode, with no arguments, never shows delete; it is shown below
        // only for an existing non-default home.
        deleteButton.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            homeId = bundle.getString("home_id");
            displayName = bundle.getString("display_name");

            homeNameEdit.setText(displayName);

            isDefaultHome = bundle.getBoolean("is_default_home");

            if (!isDefaultHome) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        String toolbarTitle;
        // Chooses the add or edit title by the same empty-id rule that onClick uses.
        toolbarTitle = homeId.isEmpty() ? getString(R.string.tab_title_add_home) : getString(R.string.tab_title_home_edit);

        // A visible back button on the left (0x03), nothing on the right.
        toolBarState = new ToolBarState(toolbarTitle, ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK,
                ToolBarState.TYPE_NONE);
        // Publishes this screen's toolbar to the shared MainViewModel, replacing whatever state
        // the previous screen set.
        viewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

        addOrEditButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        return root;
    }

    /**
     * Delivered on the main thread, which toasts and navigation need. The title names the API call
     * that finished and the status says how it ended: onFailed shows a toast built from the event,
     * onDone confirms and leaves the screen, and onUpdate is ignored. Titles not listed here pass
     * through untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        String title = event.getTitle();
        switch (title) {
            case "Home_addNewHome": {
                switch (CommonUtils.getEventStatus(event)) {
                    case "onFailed": {
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                    }
                    break;
                    case "onDone": {
                        Toast.makeText(getActivity(), R.string.text_add_home_success, Toast.LENGTH_SHORT).show();
                        navController.popBackStack();
                    }
                    break;
                    case "onUpdate":
                    break;
                }
                break;
            }
            case "Home_editHome": {
                switch (CommonUtils.getEventStatus(event)) {
                    case "onFailed": {
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                    }
                    break;
                    case "onDone": {
                        Toast.makeText(getActivity(), R.string.text_rename_home_success, Toast.LENGTH_SHORT).show();
                        navController.popBackStack();
                    }
                    break;
                    case "onUpdate":
                    break;
                }
                break;
            }
            case "Home_deleteHome": {
                switch (CommonUtils.getEventStatus(event)) {
                    case "onFailed": {
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                    }
                    break;
                    case "onDone": {
                        Toast.makeText(getActivity(), R.string.text_delete_home_success, Toast.LENGTH_SHORT).show();
                        // The deleted home may be the focused one, so focus home and focus room
                        // are both cleared; each setter also writes null through to SavedData.
                        viewModel.setForcusHome(null);
                        viewModel.setForcusRoom(null);
                        navController.popBackStack();
                    }
                    break;
                    case "onUpdate":
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events that arrive while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
