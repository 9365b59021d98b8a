/*
 * Creates AddDeviceViewModel for ViewModelProvider, supplying the activity and repositories from
 * their getInstance methods, two of which are given the CviAPI.
 */
package com.seltedor.opro9home.ui.binding;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.data.BindingRepository;
import com.seltedor.opro9home.data.SsidRepository;
import com.seltedor.opro9home.data.UnboundRepository;

public class AddDeviceViewModelFactory  implements ViewModelProvider.Factory {
    private Activity activity;
    private CviAPI cviApi;
    /**
     * 初始化
     */
    public AddDeviceViewModelFactory(Activity activity, CviAPI cviApi) {
        this.activity = activity;
        this.cviApi = cviApi;
    }

    @Override
    @NonNull
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself, and
        // any unrelated class throws IllegalArgumentException. The cast to T is unchecked.
        if (modelClass.isAssignableFrom(AddDeviceViewModel.class)) {
            return (T) new AddDeviceViewModel(activity, SsidRepository.getInstance(), UnboundRepository.getInstance(cviApi), BindingRepository.getInstance(cviApi));
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
