/*
 * Forgot-password screen. It sets up the toolbar and email field and gives the reset button to
 * ResetClickListener. That listener validates with isEmailValid, blocks the screen with
 * showAlertDialog and calls the shared API. ResetCallback later closes the dialog with
 * cancelAlertDialog, then either shows a confirmation and finishes or shows an error. The progress
 * dialog is built once and reused.
 */
package com.seltedor.opro9home.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.R;

public class ForgotActivity extends BaseActivity {
    /**
     * Built on the first showAlertDialog call and reused after that.
     */
    private AlertDialog progressDialog;

    /** Gives the listener classes of this package access to the shared API. */
    static CviAPI getSharedApi() {
        return sharedApi;
    }

    @Override
    public String logTag() {
        return ForgotActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorStatusBar(this);

        setContentView(R.layout.activity_forgot);
        TextView toolTitle = findViewById(R.id.title);
        // The left icon is shown and the right is hidden. Left clicks finish the screen and right
        // clicks do nothing.
        findViewById(R.id.leftImageView).setVisibility(View.VISIBLE);
        findViewById(R.id.rightImageView).setVisibility(View.INVISIBLE);
        toolTitle.setText(getString(R.string.title_forgot_pwd));


        final EditText emailEditText = findViewById(R.id.email);
        final TextView errorView  = findViewById(R.id.textinput_error);
        final Button resetButton = findViewById(R.id.confirm);

        // Hidden until the listener or callback puts a message in it.
        errorView.setVisibility(View.GONE);
        resetButton.setOnClickListener(new ResetClickListener(this, emailEditText, errorView));
    }

    /**
     * Same rule as LoginViewModel's account check. Text containing "@" must match the full email
     * pattern, any other non-blank text such as "abc" passes, and null or "   " fails.
     */
    final boolean isEmailValid(String account) {
        if (account == null) {
            return false;
        }
        if (account.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(account).matches();
        } else {
            return !account.trim().isEmpty();
        }
    }

    final void showAlertDialog(String message) {
        // The message is set only when the dialog is first built, so later calls show the first
        // message again.
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(this).create();

            @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.view_loading, null);

            TextView progressText = view.findViewById(R.id.progressText);

            progressDialog.setView(view);
            Window window = progressDialog.getWindow();
            progressText.setText(message);

            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        progressDialog.show();
        // The width is 80% of the display width, e.g. 864 px on a 1080 px screen, and the height
        // wraps the content.
        progressDialog.getWindow().setLayout((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so back or an outside touch cannot close it. Only cancelAlertDialog
        // does.
        progressDialog.setCancelable(false);
    }

    final void cancelAlertDialog() {
        // Does nothing if the dialog was never built.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

    @Override
    public void toolbarClickLeft(View v) {
        finish();
    }

    @Override
    public void toolbarClickRight(View v) {

    }
}
