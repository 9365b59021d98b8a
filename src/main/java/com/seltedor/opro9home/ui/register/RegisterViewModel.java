/*
 * Validates the registration form and runs the register call, publishing both through LiveData
 * that RegisterActivity observes. registerDataChanged posts a form state on every edit, and
 * register posts a RegisterResult for a success or a failure.
 */
package com.seltedor.opro9home.ui.register;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ui.form.register.state.RegisterInputFormState;

import com.seltedor.opro9home.R;
import com.seltedor.opro9home.data.RegisterRepository;
import com.seltedor.opro9home.data.Result;
import com.seltedor.opro9home.data.model.RegisterUser;
import com.google.gson.JsonObject;

public class RegisterViewModel extends ViewModel {

    private MutableLiveData<RegisterInputFormState> registerInputFormState = new MutableLiveData<>();
    private MutableLiveData<RegisterResult> registerResult = new MutableLiveData<>();
    private RegisterRepository repository;

    public RegisterViewModel(RegisterRepository repository) {
        this.repository = repository;
    }

    public LiveData<RegisterInputFormState> getRegisterInputFormState() {
        return registerInputFormState;
    }

    public LiveData<RegisterResult> getRegisterResult() {
        return registerResult;
    }

    public void register(String userName, String account, String password, String country) {
        // The repository is also handed registerResult; for an Execute result, this method posts
        // nothing itself.
        Result<RegisterUser> result = repository.register(userName, account, password, country, registerResult);

        if (result instanceof Result.Success) { // Registered Success
            registerResult.setValue(new RegisterResult(new JsonObject()));
        } else if (!(result instanceof Result.Execute)) {
            // Any other outcome posts an empty error string, which the activity shows as its
            // cannot-be-empty message.
            registerResult.setValue(new RegisterResult(""));
        }
    }

    /**
     * Checks run in the order name, account, password, and only the first failure is posted. For
     * example, a blank name together with a bad email reports only the name error.
     */
    public void registerDataChanged(String userName, String account, String password) {
        if (!isUserNameValid(userName)) {
            registerInputFormState.setValue(new RegisterInputFormState(R.string.invalid_username, null,null));
        } else if (!isAccountValid(account)) {
            registerInputFormState.setValue(new RegisterInputFormState(null, R.string.invalid_account,null));
        } else if (!isPasswordValid(password)) {
            registerInputFormState.setValue(new RegisterInputFormState(null, null, R.string.invalid_password));
        } else {
            registerInputFormState.setValue(new RegisterInputFormState(true));
        }
    }

    private boolean isAccountValid(String account) {
        if (account == null) {
            return false;
        }
        // A value containing @ must match the platform email pattern; a value without one counts
        // as an account whenever it is not blank.
        if (account.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(account).matches();
        } else {
            return !account.trim().isEmpty();
        }
    }

    // Password must be longer than 5 characters after trimming
    private boolean isPasswordValid(String password) {
        // For example, "abcde" has length 5 and fails while "abcdef" passes; spaces inside the
        // password count toward the length.
        return password != null && password.trim().length() > 5;
    }
    private boolean isUserNameValid(String userName) {
        if (userName == null) {
            return false;
        }
        return !userName.trim().isEmpty();
    }
}
