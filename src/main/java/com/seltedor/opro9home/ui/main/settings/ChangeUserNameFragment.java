/*
 * Lets the user change their display name. The current name from MainViewModel prefills the field.
 * The confirm button checks that the field is not blank and then sends its text through API. The
 * result comes back as a CallbackEvent on the EventBus. On success the name is written back to the
 * view model and the screen pops; a failure shows a toast.
 */
package com.seltedor.opro9home.ui.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class ChangeUserNameFragment extends BaseFragment implements View.OnClickListener {
    private ToolBarState toolBarState;
    private Button confirmButton;
    private EditText editText;
    private NavController navController;
    private MainViewModel mainViewModel;

    @Override
    public String logTag() {
        return SettingsFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Blank or whitespace-only input is rejected with a toast; otherwise the text is sent
            // untrimmed, so surrounding spaces reach the request as typed.
            case R.id.btn_user_edit:
                if (editText.getText().toString().trim().isEmpty())
                    Toast.makeText(getActivity(), R.string.text_enter_user_name, Toast.LENGTH_SHORT).show();
                else
                    API.User_memberInfoUpdate(editText.getText().toString());
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        View root = inflater.inflate(R.layout.fragment_change_user_name, container, false);

        editText = root.findViewById(R.id.edit_text_user_edit);

        confirmButton = root.findViewById(R.id.btn_user_edit);

        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        toolBarState = new ToolBarState(getString(R.string.tab_title_change_user_name),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

        // The field is prefilled only when the view model already holds a name; otherwise it keeps
        // the layout's initial content.
        if(mainViewModel.getUserName() != null)
            editText.setText(mainViewModel.getUserName());
        confirmButton.setOnClickListener(this);
        return root;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent messageEvent) {
        String title = messageEvent.getTitle();

        switch (title) {
            case "User_memberInfoUpdate":
                // Only User_memberInfoUpdate events are handled; onUpdate is ignored and onFailed
                // shows the event's message through CommonUtils.
                switch (CommonUtils.getEventStatus(messageEvent)) {
                    case "onUpdate":
                        break;
                    case "onFailed":
                        CommonUtils.showToast(messageEvent, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onDone":
                        // The stored name is read from the field again when the reply arrives,
                        // rather than kept from the request.
                        mainViewModel.setUserName(editText.getText().toString());
                        Toast.makeText(getActivity(), getString(R.string.text_change_user_name_success) , Toast.LENGTH_SHORT).show();
                        // Popping returns to the previous screen only after the view model holds
                        // the new name, so that screen can show it.
                        navController.popBackStack();
                        break;
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber lives only between onStart and onStop, so a reply that arrives while the
        // fragment is stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
