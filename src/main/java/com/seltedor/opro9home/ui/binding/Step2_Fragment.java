/*
 * Runs the second step, which moves the device onto the home Wi-Fi. It uses the SSIDs and pin code
 * from the shared AddDeviceViewModel and the password passed from step 1 in the wifiPW argument.
 * Tapping Next calls enterHomeWifi, which picks a path by Android version. On Q and later, the
 * user switches networks by hand through the Wi-Fi settings panel twice, first to the device's
 * network and then back to the home network. After each return, onActivityResult checks the
 * connected SSID before sending the credentials or moving to step 3. On older versions, a single
 * CviAPI call does the work, reports progress into a dialog and navigates to step 3 when done.
 */
package com.seltedor.opro9home.ui.binding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.mvc.API;
import com.google.gson.JsonObject;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.util.Locale;

public class Step2_Fragment extends BaseFragment implements View.OnClickListener{

    //VIEWMODEL
    private AddDeviceViewModel viewModel;
    private NavController navController;

    //CONST
    private final int deviceWifiRequestCode =  3;
    /**
     * The two request codes tell onActivityResult which settings-panel visit has returned: 3 means
     * the phone should now be on the device's network, 4 on the home network.
     */
    private final int homeWifiRequestCode =  4;
    /**
     * These three are reloaded from the view model at the start of enterHomeWifi and of
     * onActivityResult, so they hold the values current at that moment.
     */
    private String homeSsid;
    private String deviceSsid;
    private String pinCode;
    /**
     * Set from the wifiPW argument in onViewCreated; stays null if the fragment was given no
     * arguments.
     */
    private String wifiPassword;


    /**
     * Created in onViewCreated, before the user can tap Next.
     */
    private CviAPI cviApi;
    /**
     * Text view inside the progress dialog; onUpdate replaces its text with the whole log each
     * time.
     */
    private TextView dialogTextView;

    //FUN
    private void enterHomeWifi(){
        homeSsid = viewModel.getHomeSSID();
        deviceSsid = viewModel.getDeviceSSID();
        pinCode = viewModel.getPinCode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Android Q變更Wifi行為
            // The first panel visit is tagged deviceWifiRequestCode, and the flow continues in
            // onActivityResult when the user comes back.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.text_android_q_change_wifi_title))
                    .setMessage(String.format(getString(R.string.text_android_q_change_wifi_message_1),deviceSsid))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), deviceWifiRequestCode);//指定請求代碼，等待回覆
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else { //其他版本直接更換
            // This dialog is shown only if _2_setDeviceHome returns true, and each of its outcome
            // callbacks cancels it.
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.binding_alertdialog);
            dialogTextView = dialog.findViewById(R.id.dialogContext);
            // Accumulates every progress line so the dialog shows the full history; after two
            // updates it holds two "Step n: message" lines.
            StringBuilder progressLog = new StringBuilder();
            final ScrollView scrollView = dialog.findViewById(R.id.dialogScroll);
                if (cviApi._2_setDeviceHome(homeSsid, wifiPassword, deviceSsid, pinCode, new CviCallBack() {
                    @Override
                    public void onDone(JsonObject jsonObject) {
                        dialog.cancel();
                        navController.navigate(R.id.action_step2_Fragment_to_step3_Fragment);
                    }

                    @Override
                    public void onFailed(CviError cviError, String s) {
                        dialog.cancel();
                        // Only the exact message "No internet" is replaced by the localized text;
                        // any other failure message is shown as received.
                        if (s.equals("No internet")){
                            Toast.makeText(getActivity(), getString(R.string.text_no_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onUpdate(JsonObject jsonObject) {
                        // Each update must carry an integer "step" and a string "message". The
                        // line is appended, then the view scrolls to the bottom so the newest step
                        // stays visible.
                        progressLog.append(String.format(Locale.TAIWAN, "Step %d: %s\n", jsonObject.get("step").getAsInt(), jsonObject.get("message").getAsString()));
                        dialogTextView.setText(progressLog.toString());
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }))
                    dialog.show();
        }
    }

    ///////////////////////////////////////////////////////////////////////
    public static Step2_Fragment newInstance() {
        return new Step2_Fragment();
    }

    @Override
    public String logTag() { return Step2_Fragment.class.getSimpleName(); }

    ///////////////////////////////////////////////////////////////////////
    @Override//recive from startActivityForResult
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data){
        super.onActivityResult(requestCode, resultCode,data);
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // The connected SSID is reported wrapped in double quotes, and without removing them the
        // equals checks below would never match the stored names.
        String currentSSID = wifiManager.getConnectionInfo().getSSID().replace("\"", "");//去掉引號
        homeSsid = viewModel.getHomeSSID();
        deviceSsid = viewModel.getDeviceSSID();
        pinCode = viewModel.getPinCode();
        switch (requestCode){
            case deviceWifiRequestCode:
                // Credentials are sent only once the phone is on the device's network. Otherwise
                // the user is told which network to join, and must tap Next again to restart.
                if (currentSSID.equals(deviceSsid)){
                    // Returns whether the device took the home network settings. On false, nothing
                    // further happens and no message is shown.
                    boolean entered = API.Device_deviceEnterNetWork(homeSsid, wifiPassword,
                            deviceSsid, pinCode);
                    if (entered) {
                        // Second panel visit, tagged homeWifiRequestCode, so the phone can rejoin
                        // the home network before step 3.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.text_android_q_change_wifi_title))
                                .setMessage(String.format(getString(R.string.text_android_q_change_wifi_message_1),homeSsid))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), homeWifiRequestCode);//指定請求代碼，等待回覆
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                } else {
                    Toast.makeText(getActivity(), String.format(getString(R.string.text_please_connect_to),deviceSsid), Toast.LENGTH_SHORT).show();
                }
                break;
            case homeWifiRequestCode:
                // Step 3 opens only once the phone is back on the home network.
                if (currentSSID.equals(homeSsid)){
                    navController.navigate(R.id.action_step2_Fragment_to_step3_Fragment);
                } else {
                    Toast.makeText(getActivity(), String.format(getString(R.string.text_please_connect_to),homeSsid), Toast.LENGTH_SHORT).show();
                }
                break;
            // Results for any other request code are ignored.
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Returns to step 1, whose onResume refills its fields from the view model.
                navController.popBackStack();
                break;
            case R.id.btn_next2:
                enterHomeWifi();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Both the controller and the view model come from the activity, so the values step 1
        // stored are visible here.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        viewModel = new ViewModelProvider(getActivity()).get(AddDeviceViewModel.class);
        View root = inflater.inflate(R.layout.fragment_binding_setup_step_2, container, false);
        Button button = root.findViewById(R.id.btn_next2);
        Button backButton = root.findViewById(R.id.btn_back);
        String[] descriptionData = {"Step 1", "Step 2", "Step 3", "Step 4"};
        StateProgressBar stateProgressBar = root.findViewById(R.id.stateProgressBar2);
        stateProgressBar.setStateDescriptionData(descriptionData);
        button.setOnClickListener(this);
        backButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null){
            // Read once the view exists, which is before the Next button can be tapped and
            // enterHomeWifi can use it.
            wifiPassword = arguments.getString("wifiPW");
        }
        cviApi = new CviAPI(getContext());
    }
}
