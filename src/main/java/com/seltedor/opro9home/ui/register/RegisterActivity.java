/*
 * Runs the sign-up screen, where RegisterViewModel validates the name, the email or account and
 * the password on every edit. Its form state enables the register button and marks bad fields.
 * Pressing the button shows a non-cancelable loading dialog and calls register; the keyboard's
 * Done key calls register without the dialog. Results return through an observed LiveData, which
 * closes the dialog and shows an error or a success message, and a success closes the activity
 * four seconds later. onCreate ends any logged-in session before the form is set up.
 */
package com.seltedor.opro9home.ui.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.ui.form.register.state.RegisterInputFormState;

import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.R;
import com.google.gson.JsonObject;

public class RegisterActivity extends BaseActivity {

    private TextView progressText;
    private RegisterViewModel viewModel;
    /**
     * Built on first use by showAlertDialog and reused afterwards; it stays null until the button
     * is pressed, because the Done path never shows it.
     */
    private AlertDialog alertDialog;
    private TextView errorText;
    /**
     * Sent unchanged with every register call; nothing on this screen changes it.
     */
    private String country = "Taiwan";

    @Override
    public String logTag() {
        return RegisterActivity.class.getSimpleName();
    }

    /**
     * Null-checked because a result can arrive before the dialog was ever built, as on the Done
     * key path.
     */
    private void cancelAlertDialog(){
        if (alertDialog!=null){
            alertDialog.cancel();
            alertDialog.dismiss();
        }
    }

    private void showAlertDialog(String text){
        if (alertDialog == null){
            // Built only once; later calls just update progressText and show the same dialog
            // again.
            alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
            View view=  View.inflate(this, R.layout.view_loading,null);
            progressText = view.findViewById(R.id.progressText);
            progressText.setText(text);
            alertDialog.setView(view);
            Window window = alertDialog.getWindow();
            if (window != null) {
                // 去除对话框背景
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
        progressText.setText(text);
        alertDialog.show();
        // The width is 80 percent of the system display width, cast down to an int; for example, a
        // 1080 px wide screen gives 864 px.
        alertDialog.getWindow().setLayout((int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.8),ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so Back or an outside tap cannot hide it; cancelAlertDialog closes it
        // when a result arrives.
        alertDialog.setCancelable(false);
    }

    /**
     * An empty message is replaced by the cannot-be-empty string; RegisterViewModel posts an empty
     * message for a failed register that has no detail.
     */
    private void showRegisterFailed(String errorString) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorString.equals("")?getString(R.string.text_cannot_be_empty):errorString);
    }

    /**
     * Shows the fixed success text and closes the activity 4000 ms later through a runnable posted
     * on the error view.
     */
    private void updateUiWithUser(JsonObject error) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.tip_register_success);
        errorText.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },4000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorStatusBar(this);
        setContentView(R.layout.activity_register);
        // Registration starts from a logged-out state, so any existing session in sharedApi is
        // ended first.
        if (sharedApi.isLogin()) {
            sharedApi.logout();
        }

        // Calling the factory directly instead of going through ViewModelProvider creates a fresh
        // view model each time onCreate runs, so form state is not kept when the activity is
        // recreated.
        viewModel = new RegisterViewModelFactory(sharedApi).create(RegisterViewModel.class);

        TextView title = findViewById(R.id.title);
        findViewById(R.id.leftImageView).setVisibility(View.VISIBLE);
        findViewById(R.id.rightImageView).setVisibility(View.GONE);
        title.setText(getString(R.string.text_register));

        EditText nameEditText = findViewById(R.id.input_name);
        EditText emailEditText = findViewById(R.id.input_email);
        EditText passwordEditText = findViewById(R.id.input_password);
        final Button registerButton = findViewById(R.id.btn_register);
        errorText = findViewById(R.id.register_text_input_error);
        // INVISIBLE rather than GONE keeps the error line's space in the layout, so a message
        // shown later does not shift the form.
        errorText.setVisibility(View.INVISIBLE);

        viewModel.getRegisterInputFormState().observe(this, new Observer<RegisterInputFormState>() {
            @Override
            public void onChanged(@Nullable RegisterInputFormState registerInputFormState) {
                if (registerInputFormState == null) {
                    return;
                }
                // The button follows isDataValid. Error text is only set here, and only on the
                // field the view model reported.
                registerButton.setEnabled(registerInputFormState.isDataValid());
                if (registerInputFormState.getAccountError() != null) {
                    emailEditText.setError(getString(registerInputFormState.getAccountError()));
                }
                if (registerInputFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(registerInputFormState.getPasswordError()));
                }
                if (registerInputFormState.getUserNameError() != null) {
                    nameEditText.setError(getString(registerInputFormState.getUserNameError()));
                }
            }
        });

        viewModel.getRegisterResult().observe(this, new Observer<RegisterResult>() {
            @Override
            public void onChanged(@Nullable RegisterResult result) {
                if (result == null) {
                    return;
                }
                // The loading dialog is closed for every non-null result, whether it is an error
                // or a success.
                cancelAlertDialog();
                if (result.getError() != null) {
                    showRegisterFailed(result.getError());
                }
                if (result.getSuccess() != null) {
                    updateUiWithUser(result.getSuccess());
                }
                // RESULT_OK is set for any non-null result, including an error.
                setResult(Activity.RESULT_OK);
            }
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit revalidates all three fields together, with surrounding spaces trimmed,
                // so the button state reflects the whole form.
                viewModel.registerDataChanged(nameEditText.getText().toString().trim(),
                        emailEditText.getText().toString().trim(),
                        passwordEditText.getText().toString().trim());
            }
        };
        emailEditText.addTextChangedListener(afterTextChangedListener);
        nameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        // Done submits without the progress dialog, and only while the form is valid, as the button
        // is. Returning false keeps the keyboard's default Done handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && registerButton.isEnabled()) {
                    viewModel.register(nameEditText.getText().toString().trim(),
                            emailEditText.getText().toString().trim(),
                            passwordEditText.getText().toString().trim(),
                            country);
                }
                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request, so the screen stays blocked until a
                // result closes it.
                showAlertDialog("Registering");
                viewModel.register(nameEditText.getText().toString().trim(),
                        emailEditText.getText().toString().trim(),
                        passwordEditText.getText().toString().trim(),
                        country);
            }
        });
    }

    @Override
    public void toolbarClickLeft(View view) {
        // The left toolbar image, made visible in onCreate, closes the screen; the right image is
        // hidden and its handler does nothing.
        finish();
    }

    @Override
    public void toolbarClickRight(View view) {
    }
}
