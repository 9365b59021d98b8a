/*
 * Inflates the final binding screen and gives its progress bar four step labels. It shows the
 * device name passed in the fragment arguments. The finish button sets RESULT_OK on the host
 * activity and closes it.
 */
package com.seltedor.opro9home.ui.binding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Last step of device binding: shows the device that was added and ends the flow back to the
 * main screen, which reloads on RESULT_OK.
 */
public class Step4_Fragment extends BaseFragment implements View.OnClickListener {

    @Override
    public String logTag() {
        return Step4_Fragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_finish) {
            // The result is set before finish() so that the caller receives RESULT_OK when the
            // activity returns.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_binding_setup_step_4, container, false);
        // There are four labels, one for each step fragment, in order; the bar shows them as its
        // state captions.
        String[] descriptionData = {"Step 1", "Step 2", "Step 3", "Step 4"};
        StateProgressBar stateProgressBar = root.findViewById(R.id.stateProgressBar4);
        stateProgressBar.setStateDescriptionData(descriptionData);
        TextView deviceName = root.findViewById(R.id.text_view_device_name);
        // The creator must pass arguments holding a "device" string. If getArguments() returns
        // null, this line throws a NullPointerException.
        deviceName.setText(getArguments().getString("device"));
        Button button = root.findViewById(R.id.btn_finish);
        button.setOnClickListener(this);
        return root;
    }
}
