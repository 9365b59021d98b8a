/*
 * Builds LoginViewModel from the CviAPI given at construction, wrapping it in the repository
 * returned by LoginRepository.getInstance. Requests for any other class throw
 * IllegalArgumentException.
 */
package com.seltedor.opro9home.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.data.LoginRepository;

public class LoginViewModelFactory implements ViewModelProvider.Factory {
    private CviAPI api;

    public LoginViewModelFactory(CviAPI api) {
        super();
        this.api = api;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes, so asking for ViewModel itself returns a
        // LoginViewModel.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            LoginRepository repository = LoginRepository.getInstance(api);

            return (T) new LoginViewModel(repository);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
