/*
 * Handles the reset button. Invalid input shows a red error and sends nothing. Valid input hides
 * the error, shows the progress dialog and calls _1_forgotPassword with a ResetCallback. The
 * fields are package-visible so ResetCallback can reach the activity and the error view.
 */
package com.seltedor.opro9home.ui.login;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seltedor.opro9home.R;

class ResetClickListener implements View.OnClickListener {
    final ForgotActivity activity;
    final EditText emailEditText;
    final TextView errorView;

    ResetClickListener(ForgotActivity activity, EditText emailEditText, TextView errorView) {
        this.activity = activity;
        this.emailEditText = emailEditText;
        this.errorView = errorView;
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard first, so the error message or dialog is not covered.
        activity.hideKeyboard();
        if (!activity.isEmailValid(emailEditText.getText().toString())) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(activity.getString(R.string.text_email_form_wrong));
            errorView.setBackgroundResource(R.drawable.round_error_input_msg);
            errorView.setTextColor(Color.RED);
        } else {
            // Clears any earlier error before the new request starts.
            errorView.setVisibility(View.GONE);

            activity.showAlertDialog(activity.getString(R.string.text_forgotPw_dialog));
            // The reply goes to ResetCallback, which closes the dialog on both success and
            // failure.
            ForgotActivity.getSharedApi()._1_forgotPassword(emailEditText.getText().toString(), new ResetCallback(this));
        }
    }
}
