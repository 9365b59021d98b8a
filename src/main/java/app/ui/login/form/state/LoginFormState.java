/*
 * Holds the result of checking the login form. It carries either nullable string-resource ids for
 * the username and password with validity forced to false, or a caller-chosen flag with both
 * errors null.
 */
package app.ui.login.form.state;

import androidx.annotation.Nullable;

/**
 * Validation state of the login form: the string resource of the first field error, or valid.
 */
public class LoginFormState {
    @Nullable
    private Integer usernameError;
    @Nullable
    private Integer passwordError;
    private boolean isDataValid;

    public LoginFormState(@Nullable Integer usernameError, @Nullable Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    /**
     * Passing false gives an invalid state with no field message.
     */
    public LoginFormState(boolean isDataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    @Nullable
    public Integer getUsernameError() {
        return usernameError;
    }

    @Nullable
    public Integer getPasswordError() {
        return passwordError;
    }

    public boolean isDataValid() {
        return isDataValid;
    }
}
