/*
 * Receives the reset request's outcome and reports it through the listener's error view. On
 * success it closes the dialog, shows the sent message in black and finishes the activity 1500 ms
 * later through FinishRunnable. On failure it shows a no-internet or invalid-account message in
 * red and closes the dialog. Progress updates are ignored.
 */
package com.seltedor.opro9home.ui.login;

import android.graphics.Color;
import android.view.View;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.R;
import com.google.gson.JsonObject;

class ResetCallback implements CviCallBack {
    final ResetClickListener listener;

    ResetCallback(ResetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDone(JsonObject success) {
        listener.activity.cancelAlertDialog();
        listener.errorView.setVisibility(View.VISIBLE);
        listener.errorView.setText(listener.activity.getString(R.string.text_verification_sent));
        listener.errorView.setBackgroundResource(R.drawable.round_error_input_msg);
        listener.errorView.setTextColor(Color.BLACK);
        // Posted on the view, so the activity finishes on the UI thread 1500 ms after the success
        // message appears.
        listener.errorView.postDelayed(new FinishRunnable(this), 1500L);
    }

    @Override
    public void onFailed(CviError error, String message) {
        // Only the exact message "No internet" selects the connectivity text. Every other failure
        // is shown as an invalid account.
        if (message.equals("No internet")) {
            listener.errorView.setText(listener.activity.getString(R.string.text_no_internet));
        } else {
            listener.errorView.setText(listener.activity.getString(R.string.invalid_account));
        }
        listener.errorView.setVisibility(View.VISIBLE);
        listener.errorView.setBackgroundResource(R.drawable.round_error_input_msg);
        listener.errorView.setTextColor(Color.RED);
        listener.activity.cancelAlertDialog();
    }

    @Override
    public void onUpdate(JsonObject progress) {

    }
}
