/*
 * Either adds a room to the focused home or renames or deletes an existing room, choosing the mode
 * from its arguments. onCreateView reads home_id, room_id, display_name and is_default_room from
 * the bundle, fills the name field, shows the delete button only for a non-default room and sets
 * the toolbar title. The confirm button checks the name and then sends an edit or add request,
 * while the delete button first asks for confirmation. Results come back as CallbackEvents while
 * the fragment is started: a failure shows a toast, and a success shows a toast and pops back. A
 * successful delete also clears the focused room in the shared MainViewModel.
 */
package com.seltedor.opro9home.ui.main.room;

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

public class EditRoomFragment extends BaseFragment implements View.OnClickListener {


    public EditRoomFragment() {
        // Required empty public constructor
    }

    private ToolBarState toolBarState;
    private MainViewModel mainViewModel;
    private NavController navController;
    private TextView roomTitleView;
    private EditText roomNameEdit;
    private Button addOrEditButton, deleteButton;
    /**
     * Empty strings mean add mode. They are overwritten when arguments are passed, and
     * Bundle.getString returns null for a missing key.
     */
    private String homeId = "", roomId = "", displayName = "";
    /**
     * When true, the delete button stays hidden, so a default room cannot be deleted from this
     * screen.
     */
    private boolean isDefaultRoom = false ;

    @Override
    public String logTag(){
        return EditRoomFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, and the view id picks the action.
        switch (view.getId()) {
            case R.id.btn_room_add_or_edit:
                // A name made only of spaces is rejected. The trimmed text is used only for this
                // check, so an entry like " Kitchen " is sent with its spaces.
                if (roomNameEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.text_enter_room_name, Toast.LENGTH_SHORT).show();

                } else if (roomId != null && ! roomId.isEmpty()) {

                    // A non-empty room id means an existing room is being renamed, and its default
                    // flag is sent back unchanged along with the new name.
                    API.Room_editRoom(homeId, roomId, roomNameEdit.getText().toString(), isDefaultRoom);

                } else if (mainViewModel.getForcusHome() == null) {

                    // With no room id and no focused home there is nowhere to add the room, so no
                    // request is sent and nothing visible happens.
                    logTag();
                } else {
                    // Add mode takes the home id from the focused home in the view model, not from
                    // the home_id argument.
                    API.Room_addNewRoom(mainViewModel.getForcusHome().getHomeId(), roomNameEdit.getText().toString());

                }
                break;
            case R.id.btn_room_delete:

                // Deletion goes through a confirmation dialog, and the request is sent only from
                // its positive button.
                showDeleteAlertDialog();

                break;
            default:
                break;
        }
    }

    private void showDeleteAlertDialog() {

        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // set message of alert dialog
        dialogBuilder.setTitle(getString(R.string.text_delete_room));
        // The message is the confirm question, a space, the room's display name and a question
        // mark, for example the question text followed by " Kitchen?".
        dialogBuilder.setMessage(getString(R.string.text_delete_room_confirm_question) + " " + displayName + "?");

        // if delete button is clicked, delete room
        dialogBuilder.setPositiveButton(getString(R.string.text_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The outcome of this request is handled in onEventMainThread, which pops back on
                // success.
                API.Room_deleteRoom(roomId);

                // The dialog is closed at once, without waiting for the server's answer.
                dialog.cancel();
            }
        });

        // cancel just closes the dialog
        dialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final AlertDialog alertDialog = dialogBuilder.create();

        // show alert dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Colors are set in onShow because AlertDialog.getButton only returns the buttons
                // once the dialog has been built and shown.
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.color_warning));
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(R.color.color_assist_icon));
            }
        });
        alertDialog.show();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Resolved through the activity, so it works before the inflated view is attached.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View view = inflater.inflate(R.layout.fragment_room_edit, container, false);
        roomTitleView = view.findViewById(R.id.text_view_room_add_or_edit);
        roomNameEdit = view.findViewById(R.id.edit_text_room_add_or_edit);
        addOrEditButton = view.findViewById(R.id.btn_room_add_or_edit);
        deleteButton = view.findViewById(R.id.btn_room_delete);

        // activity scope, shared with the other fragments of the activity
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);

        // Hidden by default and shown only when the arguments describe a non-default room.
        deleteButton.setVisibility(View.GONE);

        // receive from arguments on request, all default
        Bundle receivedBundle = this.getArguments();
        // Without arguments, every field keeps its default and the screen works in add mode.
        if (receivedBundle != null) {
            homeId = receivedBundle.getString("home_id");
            roomId = receivedBundle.getString("room_id");
            displayName = receivedBundle.getString("display_name");
            isDefaultRoom = receivedBundle.getBoolean("is_default_room");
            roomNameEdit.setText(displayName);
            if (! isDefaultRoom) deleteButton.setVisibility(View.VISIBLE);

        }

        // The title uses add when homeId is empty and edit otherwise, so the title follows home_id
        // while onClick follows room_id.
        toolBarState = new ToolBarState(
                getString(homeId.isEmpty() ? R.string.tab_title_add_room : R.string.tab_title_room_edit), // fragment name
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK,
                ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);



        // The fragment is the click listener for both buttons, and onClick tells them apart by id.
        addOrEditButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);


        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        // The three room request titles share one handler, and any other title is ignored.
        switch (event.getTitle()) {
            case "Room_editRoom":
            case "Room_deleteRoom":
            case "Room_addNewRoom":
                switch (CommonUtils.getEventStatus(event)) {
                    case "onFailed":
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        // On failure the screen stays open with the entered name, so the user can
                        // try again.
                        break;
                    case "onUpdate": // feedback with variable information
                        break;
                    case "onDone": // success with server response
                        // Because several titles share this case, the title is checked again to
                        // pick the success message.
                        if (event.getTitle().equals("Room_addNewRoom")) {
                            Toast.makeText(getActivity(), R.string.text_add_room_success, Toast.LENGTH_SHORT).show();
                            navController.popBackStack();
                        } else if (event.getTitle().equals("Room_editRoom")) {
                            Toast.makeText(getActivity(), R.string.text_rename_room_success, Toast.LENGTH_SHORT).show();
                            navController.popBackStack();

                        } else if (event.getTitle().equals("Room_deleteRoom")) {
                            Toast.makeText(getActivity(), R.string.text_delete_room_success, Toast.LENGTH_SHORT).show();
                            // Cleared so the deleted room is no longer the focused room when the
                            // previous screen reads the view model.
                            mainViewModel.setForcusRoom(null);
                            navController.popBackStack();
                        }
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
        // Registered only while started, so results that arrive while the fragment is stopped are
        // not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring the order used in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
