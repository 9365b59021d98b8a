/*
 * Builds MainViewModel for ViewModelProvider, wiring it to the home, room and device repositories
 * obtained through getInstance with the CviAPI passed to this factory.
 */
package com.seltedor.opro9home.ui.main;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.data.DeviceRepository;
import com.seltedor.opro9home.data.HomeRepository;
import com.seltedor.opro9home.data.RoomRepository;

public class MainViewModelFactory implements ViewModelProvider.Factory{
    private CviAPI cviAPI;

    public MainViewModelFactory (@NonNull CviAPI api){
        this.cviAPI = api;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts MainViewModel or any supertype of it, such as ViewModel itself;
        // any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(MainViewModel.class)){
            return (T) new MainViewModel(HomeRepository.getInstance(cviAPI), RoomRepository.getInstance(cviAPI), DeviceRepository.getInstance(cviAPI));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
