/*
 * Changes the signed-in user's password. Three fields are checked locally, and the old and new
 * values go to the server through API. The reply arrives as a CallbackEvent on the EventBus. A
 * reply carrying an error field shows a toast chosen by its message. A reply without one counts as
 * success: it logs the user out through CviAPI and, 2000 ms later, finishes the activity and
 * starts SplashActivity. The subscriber is registered only between onStart and onStop.
 */
package com.seltedor.opro9home.ui.main.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.SplashActivity;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangeUserPasswordFragment extends BaseFragment implements View.OnClickListener {
    private ToolBarState toolBarState;
    private Button confirmButton;
    private TextView oldPasswordView;
    private TextView newPasswordView;
    private TextView confirmPasswordView;
    private NavController navController;
    private MainViewModel mainViewModel;

    /**
     * Returns true when any check fails, not only for empty fields. Checks run in order and stop
     * at the first failure, which shows its own toast. Every comparison uses trimmed text: a
     * confirm value of "abcdefgh " matches a new value of "abcdefgh".
     */
    public boolean isPasswordEmpty() {
        if (oldPasswordView.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.text_change_old_password_empty), Toast.LENGTH_SHORT).show();
            return true;
        } else if (newPasswordView.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.text_change_new_password_empty), Toast.LENGTH_SHORT).show();
            return true;
        } else if (newPasswordView.getText().toString().trim().length() < 8) {
            Toast.makeText(getActivity(), getString(R.string.text_change_new_password_more_than_8), Toast.LENGTH_SHORT).show();
            return true;
        } else if (confirmPasswordView.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.text_change_new_password_again_empty), Toast.LENGTH_SHORT).show();
            return true;
        } else if (!newPasswordView.getText().toString().trim().equals(confirmPasswordView.getText().toString().trim())) {
            Toast.makeText(getActivity(), getString(R.string.text_change_new_password_need_same), Toast.LENGTH_SHORT).show();
            return true;
        } else if (oldPasswordView.getText().toString().trim().equals(newPasswordView.getText().toString().trim())) {
            Toast.makeText(getActivity(), getString(R.string.text_change_password_same), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }
    @Override
    public String logTag() {
        return SettingsFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_user_password_edit:
                // A request goes out only when every check passes; the texts sent are untrimmed,
                // while the checks compared trimmed values.
                if (!isPasswordEmpty())
                    API.User_changePassword(oldPasswordView.getText().toString(),newPasswordView.getText().toString());
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_change_user_password, container, false);
        oldPasswordView = root.findViewById(R.id.edit_text_user_old_password_edit);
        newPasswordView = root.findViewById(R.id.edit_text_user_new_password_edit);
        confirmPasswordView = root.findViewById(R.id.edit_text_user_new_password_again_edit);
        confirmButton = root.findViewById(R.id.btn_user_password_edit);
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);

        toolBarState = new ToolBarState(getString(R.string.tab_title_change_user_password),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);
        confirmButton.setOnClickListener(this);
        return root;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent messageEvent ) {
        String title = messageEvent.getTitle();
        switch (title) {
            case "User_changePassword":
                switch (CommonUtils.getEventStatus(messageEvent)) {
                    case "onUpdate":
                        break;
                    case "onFailed":
                        CommonUtils.showToast(messageEvent, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onDone":
                        JsonObject jsonObject = JsonParser.parseString(messageEvent.getResult()).getAsJsonObject();
                        // An onDone reply can still be a failure: the presence of an error key
                        // decides. Only one exact message string maps to the wrong-password toast,
                        // and any other message gets the generic failure toast.
                        if(jsonObject.has("error")) {
                            String error = jsonObject.get("error").getAsString();
                            switch (error) {
                                case "密碼錯誤":
                                    Toast.makeText(getActivity(), getString(R.string.text_change_password_wrong), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getActivity(), getString(R.string.text_change_password_failed), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                        else {
                            Toast.makeText(getActivity(), getString(R.string.text_change_password_success), Toast.LENGTH_SHORT).show();
                            // The session is logged out at once; only the restart waits, leaving
                            // the success toast on screen before the activity closes.
                            CviAPI cviAPI = new CviAPI(getContext());
                            cviAPI.logout();
                            // After logging out, restart from the splash screen
                            final Timer timer = new Timer();
                            // Held here, because the fragment may be gone when the timer runs.
                            final FragmentActivity activity = getActivity();
                            // The task runs on the Timer's own thread, 2000 ms after scheduling.
                            // It finishes the held activity, launches SplashActivity from it, and
                            // cancels the timer so the timer's thread ends.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.finish();
                                    Intent intent = new Intent(activity, SplashActivity.class);
                                    activity.startActivity(intent);
                                    timer.cancel();

                                }
                            }, 2000);
                        }
                        break;
                }
                break;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a reply that arrives while the fragment
        // is stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
