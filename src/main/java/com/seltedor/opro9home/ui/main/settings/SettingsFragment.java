/*
 * Builds the settings screen and routes each tapped row: in-app pages open through the navigation
 * controller, and locale-dependent web pages open through a view intent. The logout button ends
 * the session and restarts at the splash screen. The greeting uses the activity-scoped
 * MainViewModel when it already holds the account and name; otherwise a member-info request is
 * sent, and its reply arrives as a CallbackEvent on the EventBus. onStart registers the fragment
 * on the bus and onStop unregisters it, so onEventMainThread receives replies only between those
 * two calls.
 */
package com.seltedor.opro9home.ui.main.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.util.CommonUtils;

import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.SplashActivity;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.seltedor.opro9home.ui.main.MainActivity;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Shared with the activity and the other fragments that scope it to the activity; it caches
     * the user's account and name and carries the toolbar state.
     */
    private MainViewModel mainViewModel;
    /**
     * Looked up in onCreateView, so it is set before any click can reach onClick.
     */
    private NavController navController;

    private LinearLayout automationLayout;
    private LinearLayout userGuideLayout;
    private LinearLayout privacyPolicyLayout;
    private LinearLayout storeLayout;
    private TextView changePasswordText;
    private TextView changeNameText;
    private TextView firmwareUpdateText;
    private TextView helloUserNameText;
    private TextView versionText;
    private Button logoutButton;


    @Override
    public String logTag() {
        return SettingsFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View view) {
        // A view with no matching case, such as the hidden automation row, falls through the
        // switch with no effect.
        int id = view.getId();
        switch (id) {

            //User Guide Page
            case R.id.ll_user_guide:
                navController.navigate(R.id.action_navigation_settings_to_navigation_user_guide);
                break;

            //Logout button
            case R.id.btn_logout:
                ((BaseActivity) getActivity()).logout();
                // The focused home and room are cleared after logout, so the activity-scoped view
                // model keeps no selection once the session has ended.
                mainViewModel.setForcusHome(null);
                mainViewModel.setForcusRoom(null);
                // NEW_TASK together with CLEAR_TASK removes the current task's activities, so Back
                // from the splash screen cannot return to this logged-out screen.
                startActivity(new Intent(getActivity(), SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;

            //Change Password Page
            case R.id.text_view_change_password:
                navController.navigate(R.id.action_navigation_settings_to_navigation_change_user_password);
                break;

            //Change user name page
            case R.id.text_view_change_name:
                navController.navigate(R.id.action_navigation_settings_to_navigation_change_user_name);
                break;

            //Firmware update
            case R.id.text_view_firmware_update:
                navController.navigate(R.id.action_navigation_settings_to_navigation_firmware_update);
                break;

            //Privacy Policy Page
            case R.id.ll_privacy_policy:
                Uri uri;
                // The page depends on the default locale. Chinese with country CN gets the
                // simplified page, and any other Chinese locale, such as zh_TW or zh_HK, gets the
                // traditional page. English and Japanese each have their own page, and every other
                // language falls back to the traditional Chinese page.
                String language = Locale.getDefault().getLanguage();
                switch (language){
                    case "zh":
                        if (Locale.getDefault().getCountry().equals("CN")){
                            uri = Uri.parse("https://www.opro9.com/zh-chs/privacy-policy-cn/");
                        }
                        else {
                            uri = Uri.parse("https://www.opro9.com/zh-cht/privacy-policy-tw/");
                        }
                        break;
                    case "en":
                        uri = Uri.parse("https://www.opro9.com/privacy-policy/");
                        break;
                    case "ja":
                        uri = Uri.parse("https://www.opro9.com/ja/privacy-policy-ja/");
                        break;
                    default:
                        uri = Uri.parse("https://www.opro9.com/zh-cht/privacy-policy-tw/");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            //Opro9 Store Web Page
            case R.id.ll_opro9_store:
                Uri storeUri;
                // Uses the same locale rule as the privacy page: zh with country CN opens one
                // store, while other Chinese locales and every unlisted language share another
                // store page. English and Japanese each open their own store.
                String currentLanguage = Locale.getDefault().getLanguage();
                switch (currentLanguage){
                    case "zh":
                        if (Locale.getDefault().getCountry().equals("CN")){
                            storeUri = Uri.parse("https://mall.jd.com/index-10271542.html");
                        }
                        else {
                            storeUri = Uri.parse("https://shop.opro9.com/");
                        }
                        break;
                    case "en":
                        storeUri = Uri.parse("https://www.amazon.com/opro9/");
                        break;
                    case "ja":
                        storeUri = Uri.parse("https://www.amazon.co.jp/opro9/");
                        break;
                    default:
                        storeUri = Uri.parse("https://shop.opro9.com/");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's own view does not exist yet here, so the controller is found through the
        // activity's nav host.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        //在 Java 程式碼中取得元件
        automationLayout = root.findViewById(R.id.ll_automation);
        userGuideLayout = root.findViewById(R.id.ll_user_guide);
        privacyPolicyLayout = root.findViewById(R.id.ll_privacy_policy);
        storeLayout = root.findViewById(R.id.ll_opro9_store);
        changePasswordText = root.findViewById(R.id.text_view_change_password);
        changeNameText = root.findViewById(R.id.text_view_change_name);
        firmwareUpdateText = root.findViewById(R.id.text_view_firmware_update);
        helloUserNameText = root.findViewById(R.id.text_view_hello_user_name);
        versionText = root.findViewById(R.id.text_view_version);
        logoutButton = root.findViewById(R.id.btn_logout);

        // Scoping to the activity returns the same instance that other fragments get, so the
        // cached user info and the toolbar state set below are shared.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        mainViewModel.getToolBarStateMutableLiveData().setValue(
                new ToolBarState(
                        getString(R.string.tab_title_settings),
                        ToolBarState.TYPE_NONE,
                        ToolBarState.TYPE_NONE));

        // The cast and the getSDKVersion call sit in a try block, so any exception from them still
        // leaves the version label filled; both branches write the same text.
        try {
            ((MainActivity) getActivity()).getSDKVersion();
            versionText.setText(String.format("%s %s", "1.3.17", ""));
        }catch (Exception e){
            versionText.setText(String.format("%s %s", "1.3.17", ""));
        }


        // The automation row still gets the listener, even though it is hidden below and onClick
        // has no case for it.
        automationLayout.setOnClickListener(this);
        userGuideLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
        storeLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        changePasswordText.setOnClickListener(this);
        changeNameText.setOnClickListener(this);
        firmwareUpdateText.setOnClickListener(this);

        //隱藏Automation
        automationLayout.setVisibility(View.GONE);

        return root;
    }

    /**
     * Uses the cached name only when both the account and the name are set. Otherwise it requests
     * member info, and onEventMainThread writes the greeting later when the reply arrives.
     */
    private void getUserInfo() {
        if (mainViewModel.getUserAccount() != null && mainViewModel.getUserName() != null)
            helloUserNameText.setText(String.format("%s%s!", getString(R.string.tip_hello), mainViewModel.getUserName()));
        else {
            API.User_memberInfo();
        }
    }

    /**
     * Runs on the main thread, so the view model and the greeting text can be updated directly.
     * Only events titled User_memberInfo are handled, and all others are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackEvent event) {
        switch (event.getTitle()) {
            case "User_memberInfo":
                switch (CommonUtils.getEventStatus(event)){
                    case "onDone":
                        // The reply must be a JSON object with string fields account and
                        // display_name. Both values are cached in the view model, so the next
                        // onResume skips the request.
                        JsonObject resultObj = JsonParser.parseString(event.getResult()).getAsJsonObject();
                        mainViewModel.setUserAccount(resultObj.get("account").getAsString());
                        mainViewModel.setUserName(resultObj.get("display_name").getAsString());
                        helloUserNameText.setText(String.format("%s %s!", getString(R.string.tip_hello), mainViewModel.getUserName()));
                        break;
                    case "onFailed":
                        // A failed request shows a short toast and leaves the greeting unchanged.
                        CommonUtils.showToast(event, getActivity(), Toast.LENGTH_SHORT);
                        break;
                    case "onUpdate":
                        break;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has already registered the fragment on the bus by now, so the member-info reply
        // requested here can be received.
        getUserInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, pairing with the registration in onStart so the
        // fragment is not registered twice on the next start.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
