/*
 * Shows the login screen. It first logs out any existing session, then wires the account and
 * password fields to a LoginViewModel and reacts to the view model's two LiveData streams. Every
 * text change sends both fields to loginDataChanged, and the resulting form state enables the
 * login button and sets field errors. A tap or the keyboard's Done action calls login; a failed
 * result shows a toast, while a successful one shows a toast, opens MainActivity and finishes this
 * screen. A long press on the button picks a server index, stores it in AppSP and rebuilds
 * sharedApi, and each later tap rebuilds sharedApi again from that stored index.
 */
package com.seltedor.opro9home.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.ui.login.form.state.LoginFormState;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.ui.main.MainActivity;
import com.seltedor.opro9home.ui.register.RegisterActivity;
import com.seltedor.opro9home.utils.AppSP;
import com.google.gson.JsonObject;

public class SignInActivity extends BaseActivity {
    /**
     * Made by calling the factory's create directly rather than through a ViewModelProvider, so
     * the activity's ViewModelStore does not hold it and each onCreate gets a new instance.
     */
    private LoginViewModel loginViewModel;

    @Override
    public String logTag() {
        return SignInActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorStatusBar(this);
        setContentView(R.layout.activity_sign_in);

        // Opening the sign-in screen ends a live session first, so a login made here starts from a
        // logged-out API object.
        if (sharedApi.isLogin()) {
            sharedApi.logout();
        }

        loginViewModel = new LoginViewModelFactory(sharedApi).create(LoginViewModel.class);

        TextView titleView = findViewById(R.id.title);
        // The shared toolbar's side buttons have no use on this screen. INVISIBLE hides them but
        // keeps their layout space.
        findViewById(R.id.leftImageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.rightImageView).setVisibility(View.INVISIBLE);
        titleView.setText(getString(R.string.text_login));

        EditText usernameEditText = findViewById(R.id.account);
        EditText passwordEditText = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.login);
        RelativeLayout loadingLayout = findViewById(R.id.loading);
        TextView forgotPasswordView = findViewById(R.id.forgotPwd);
        TextView registerView = findViewById(R.id.register);

        // A null state is skipped. Otherwise the button is enabled only while isDataValid is true,
        // and each non-null error is a string resource id that getString turns into text for its
        // field.
        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                loginButton.setEnabled(loginFormState.isDataValid());
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        // A null result is skipped. Otherwise the loading overlay shown by a button tap is hidden
        // before anything else. An error shows the failure toast; a success shows the welcome
        // toast, starts MainActivity and finishes this activity.
        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                loadingLayout.setVisibility(View.GONE);
                if (loginResult.getError() != null) {
                    showLoginFailed(loginResult.getError());
                }
                if (loginResult.getSuccess() != null) {
                    updateUiWithUser(loginResult.getSuccess());
                    Intent main = new Intent(SignInActivity.this, MainActivity.class);
                    startActivity(main);
                    finish();
                }
                // RESULT_OK is set for every non-null result, including failures, so a caller that
                // started this screen for a result cannot tell the outcome from the code.
                setResult(RESULT_OK);
            }
        });

        // One watcher serves both fields and always sends both current values, so the form is
        // checked as a pair whichever field changed.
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
                loginViewModel.loginDataChanged(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // "Done" on the password keyboard logs in directly, only while the form is valid as
                // for the button. It does not show the loading overlay or rebuild the API for the
                // stored server as the button does. Returning false leaves the action unconsumed,
                // so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                    loginViewModel.login(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString());
                }
                return false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay shown here is hidden again only by the login result observer.
                hideKeyboard();
                loadingLayout.setVisibility(View.VISIBLE);

                try {
                    // The API is rebuilt for the server index held in AppSP, so a server picked in
                    // the long-press dialog applies to this login. A failure here is swallowed and
                    // the login goes ahead with the current sharedApi.
                    sharedApi = new CviAPI(SignInActivity.this, AppSP.getInstance(SignInActivity.this).getServerNumber());
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // The field text is read at tap time, not taken from the last form-state check.
                loginViewModel.login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        });
        loginButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                hideKeyboard();
                AlertDialog.Builder builder = new AlertDialog
                        .Builder(SignInActivity.this);
                // An entry's position is the server index given to AppSP and CviAPI, so this order
                // has to match the indices those classes use.
                final String []serverList = {
                        "service-one.example (Release)",
                        "service-one.example (Beta)",
                        "service-one.example (Alpha)",
                        "service-two.example (Release)",
                        "service-two.example (Beta)",
                        "service-two.example (Alpha)"
                };
                builder.setItems(serverList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // The tapped position is stored before the API is rebuilt, so later
                            // button taps rebuild for the same server.
                            AppSP.getInstance(getBaseContext()).setServerNumber(which);
                            sharedApi = new CviAPI(getBaseContext(), which);
                            // The toast names the chosen entry by the same index, which setItems
                            // keeps within the array's bounds.
                            Toast.makeText(getBaseContext(), "指定 " + serverList[which], Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setTitle("Select target server ");
                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true consumes the long press, so releasing the button does not also
                // fire the click listener.
                return true;
            }
        });
        // The forgot-password and register screens open on top without finishing this one, so back
        // returns to the login form.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgot = new Intent(SignInActivity.this, ForgotActivity.class);
                startActivity(forgot);
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent register = new Intent(SignInActivity.this, RegisterActivity.class);
                startActivity(register);
            }
        });
    }

    /**
     * Toolbar left button tap.
     * @param view Button view
     */
    @Override
    public void toolbarClickLeft(View view) {}

    /**
     * Toolbar right button tap.
     * @param view Button view
     */
    @Override
    public void toolbarClickRight(View view) {}

    /**
     * The success payload is not read; only the fixed welcome string is shown.
     */
    private void updateUiWithUser(JsonObject data) {
        String welcome = getString(R.string.text_login_success);
        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_SHORT).show();
    }

    /**
     * The caller passes only a non-null error. Only the exact text "No internet" gets the
     * localized no-internet message; any other error text, including a server message, gets the
     * generic failure text.
     */
    private void showLoginFailed(String error) {
        if (error.equals("No internet")) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.text_no_internet),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.text_login_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
