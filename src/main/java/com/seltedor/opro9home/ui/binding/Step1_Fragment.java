/*
 * Collects the inputs for the first step of adding a device: the device's SSID, the home Wi-Fi
 * SSID, the Wi-Fi password and a pin code. The two SSID fields act as buttons that open a shared
 * scan screen. On every resume, the device SSID, pin code and home SSID are copied from the
 * activity-scoped AddDeviceViewModel back into the fields. The Next button validates the fields,
 * stores the pin code in the view model, and hands the password to step 2 only as a navigation
 * argument named wifiPW. Pressing back, or in one case tapping the activity's left image, finishes
 * the whole activity.
 */
package com.seltedor.opro9home.ui.binding;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class Step1_Fragment extends BaseFragment implements View.OnClickListener{

    /**
     * Shared with the other steps, because onCreateView takes it from the activity's
     * ViewModelProvider rather than the fragment's.
     */
    private AddDeviceViewModel viewModel;
    private NavController navController;
    private EditText pinCodeInput, deviceSsidInput, homeWifiInput,wifiPasswordInput;
    private ImageView showPasswordIcon;
    private ImageView leftImage;

    /**
     * Mirrors which icon the show-password button displays; only the btn_show_pwd case in onClick
     * changes it.
     */
    private boolean passwordVisible = false;

    /**
     * The null checks keep existing text when the view model has no value yet. The password is not
     * restored, because it is never stored in the view model.
     */
    private void fillInputsFromViewModel(){
        if (viewModel.getDeviceSSID() != null) deviceSsidInput.setText(viewModel.getDeviceSSID());
        if (viewModel.getPinCode() != null) pinCodeInput.setText(viewModel.getPinCode());
        if (viewModel.getHomeSSID() != null) homeWifiInput.setText(viewModel.getHomeSSID());
    }

    ///////////////////////////////////////////////////////////////////////
    public static Step1_Fragment newInstance() {
        return new Step1_Fragment();
    }

    @Override
    public String logTag() { return Step1_Fragment.class.getSimpleName(); }

    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered with this fragment as lifecycle owner, so it only intercepts back while the
        // fragment is active. Back then leaves the whole flow instead of returning to an earlier
        // screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onClick(View v) {
        // Only the two SSID cases fill this bundle; its mode string tells the shared scan
        // destination which SSID is being picked.
        Bundle bundle = new Bundle();
        switch (v.getId()){
            case R.id.btn_next1:
                // All four fields must be non-empty before the pin length is checked. A field of
                // only spaces passes this test.
                if (!(homeWifiInput.getText().toString().isEmpty() ||
                        wifiPasswordInput.getText().toString().isEmpty() ||
                        deviceSsidInput.getText().toString().isEmpty() ||
                        pinCodeInput.getText().toString().isEmpty())){
                    // Length is counted after trimming, so "1234567 " counts 7 characters and is
                    // rejected, while "12345678" passes.
                    if (pinCodeInput.getText().toString().trim().length() < 8){
                        Toast.makeText(getContext(), getString(R.string.text_pincode_length), Toast.LENGTH_SHORT).show();
                    } else {
                        // The password travels only in this argument bundle; Step2_Fragment reads
                        // it back under the same key.
                        Bundle passwordArgs = new Bundle();
                        passwordArgs.putString("wifiPW",wifiPasswordInput.getText().toString());
                        navController.navigate(R.id.action_step1_Fragment_to_step2_Fragment,passwordArgs);
                        // Step 2 reads the pin from the view model only when its Next button is
                        // tapped, so setting it after navigate still reaches it. The value is
                        // stored untrimmed.
                        viewModel.setPinCode(pinCodeInput.getText().toString());
                    }
                } else {
                    Toast.makeText(getContext(),  getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_show_pwd:
                // HideReturnsTransformationMethod shows the characters as typed,
                // PasswordTransformationMethod masks them, and the icon is swapped to match.
                if (!passwordVisible){
                    showPasswordIcon.setImageResource(R.drawable.icon_visible_1);
                    passwordVisible = true;
                    wifiPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else {
                    showPasswordIcon.setImageResource(R.drawable.icon_invisible_1);
                    passwordVisible = false;
                    wifiPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.edit_text_device_ssid:
                bundle.putString("mode","get_device_ssid");
                navController.navigate(R.id.action_step1_Fragment_to_navigation_ssid_scan,bundle);
                break;
            case R.id.edit_text_home_wifi:
                bundle.putString("mode","get_wifi_ssid");
                navController.navigate(R.id.action_step1_Fragment_to_navigation_ssid_scan,bundle);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The controller belongs to the activity's nav_host_fragment, so every navigate call here
        // replaces this fragment inside that host.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        viewModel = new ViewModelProvider(getActivity()).get(AddDeviceViewModel.class);
        View root = inflater.inflate(R.layout.fragment_binding_setup_step_1, container, false);
        Button button = root.findViewById(R.id.btn_next1);
        // Labels for the four-stage progress bar that each step screen sets up the same way.
        String[] descriptionData = {"Step 1", "Step 2", "Step 3", "Step 4"};
        StateProgressBar stateProgressBar = root.findViewById(R.id.stateProgressBar1);
        stateProgressBar.setStateDescriptionData(descriptionData);
        showPasswordIcon = root.findViewById(R.id.btn_show_pwd);
        wifiPasswordInput = root.findViewById(R.id.edit_text_wifi_password);
        deviceSsidInput = root.findViewById(R.id.edit_text_device_ssid);
        homeWifiInput = root.findViewById(R.id.edit_text_home_wifi);
        pinCodeInput = root.findViewById(R.id.edit_text_pin_code);
        // The left image lives in the activity's layout, not in this fragment's view, so it is
        // looked up on the activity.
        leftImage = getActivity().findViewById(R.id.leftImageView);
        button.setOnClickListener(this);
        showPasswordIcon.setOnClickListener(this);
        deviceSsidInput.setOnClickListener(this);
        homeWifiInput.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to this screen, including coming back from the SSID scan screen, so
        // the fields show the latest view model values.
        fillInputsFromViewModel();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The finishing click handler is attached only when the system says no camera rationale
        // should be shown; otherwise this fragment attaches no listener to the image.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)){
            leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
    }
}
