/*
 * Holds the result of checking the register form. It carries either up to three nullable
 * string-resource ids, one per field, with validity forced to false, or a bare validity flag. A
 * null getter result means that field has no error to show.
 */
package app.ui.form.register.state;

import androidx.annotation.Nullable;

/**
 * Validation state of the register form: the string resource of the first field error, or valid.
 */
public class RegisterInputFormState {
    @Nullable
    private Integer userNameError;
    @Nullable
    private Integer accountError;
    @Nullable
    private Integer passwordError;
    private boolean isDataValid;

    public RegisterInputFormState(@Nullable Integer userNameError, @Nullable Integer accountError, @Nullable Integer passwordError) {
        this.userNameError = userNameError;
        this.accountError = accountError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    /**
     * With this constructor all three error ids stay null, so a state built with false carries no
     * field message.
     */
    public RegisterInputFormState(boolean isDataValid) {
        this.isDataValid = isDataValid;
    }

    @Nullable
    public Integer getUserNameError() {
        return userNameError;
    }

    @Nullable
    public Integer getAccountError() {
        return accountError;
    }

    @Nullable
    public Integer getPasswordError() {
        return passwordError;
    }

    public boolean isDataValid() {
        return isDataValid;
    }
}
