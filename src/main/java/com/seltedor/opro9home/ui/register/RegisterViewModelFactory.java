/*
 * Supplies RegisterViewModel with its repository, obtained from the given CviAPI through
 * RegisterRepository.getInstance.
 */
package com.seltedor.opro9home.ui.register;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.data.RegisterRepository;

/**
 * ViewModel provider factory to instantiate RegisterViewModel.
 * Required given RegisterViewModel has a non-empty constructor
 */
public class RegisterViewModelFactory implements ViewModelProvider.Factory {

    private CviAPI api;

    public RegisterViewModelFactory(CviAPI api) {
        this.api = api;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // When the requested class is RegisterViewModel or one of its supertypes, a new instance
        // is returned through an unchecked cast; every other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(RegisterViewModel.class)) {
            return (T) new RegisterViewModel(RegisterRepository.getInstance(api));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
