/*
 * Keeps the login screen's state in two LiveData streams. loginDataChanged validates the inputs
 * into form state, and login asks the repository, which also receives the result LiveData.
 * Success, Execute and other results map to different published values.
 */
package com.seltedor.opro9home.ui.login;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ui.login.form.state.LoginFormState;

import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.LoginRepository;
import com.seltedor.opro9home.data.Result;
import com.seltedor.opro9home.data.model.LoginUser;
import com.google.gson.JsonObject;

public class LoginViewModel extends ViewModel {

    /**
     * Replaced on every loginDataChanged call and observed by the form.
     */
    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginRepository loginRepository;

    public LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    public LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    public LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    public void login(String username, String password) {
        // The repository gets loginResult as well, in addition to returning a Result.
        Result<LoginUser> result = loginRepository.login(username, password, loginResult);

        // Success publishes a result holding an empty JsonObject, and Execute publishes nothing
        // here. Every other result publishes an error result.
        if (result instanceof Result.Success) {
            loginResult.setValue(new LoginResult(new JsonObject()));
        } else if (!(result instanceof Result.Execute)) {
            loginResult.setValue(new LoginResult(""));
        }
    }

    /**
     * The account is checked before the password, so only the first failing field is reported. A
     * bad account with a bad password shows only invalid_username.
     */
    public void loginDataChanged(String username, String password) {
        if (!isAccountValid(username)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    private boolean isAccountValid(String account) {
        if (account == null) {
            return false;
        }
        if (account.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(account).matches();
        } else {
            return !account.trim().isEmpty();
        }
    }

    private boolean isPasswordValid(String password) {
        // Length is counted after trimming. "  abcdefg  " trims to 7 characters and fails, while
        // "abcdefgh" has 8 and passes.
        return password != null && password.trim().length() > 7;
    }
}
