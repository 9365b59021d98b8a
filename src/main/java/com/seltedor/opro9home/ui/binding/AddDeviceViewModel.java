/*
 * Holds the values gathered during device binding: brand, type, PIN code, MAC address, home and
 * device SSIDs, and the target room. It also exposes LiveData streams for loading, SSID scanning,
 * home Wi-Fi setup, unbound devices and binding progress. AddDeviceViewModelFactory builds it with
 * three repositories. The plain fields are only read and written through their getters and
 * setters. The scan methods call SsidRepository on the main thread and turn its Result into an
 * SsidResult set on ssidResult.
 */
package com.seltedor.opro9home.ui.binding;

import android.app.Activity;

import androidx.annotation.MainThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.seltedor.opro9home.data.BindingRepository;
import com.seltedor.opro9home.data.Result;
import com.seltedor.opro9home.data.SsidRepository;
import com.seltedor.opro9home.data.UnboundRepository;

public class AddDeviceViewModel extends ViewModel {
    private Activity activity;
    private String brandName;
    private String deviceType;
    private String pinCode;
    private String macAddress;
    private String homeSSID;
    private String deviceSSID;
    private String targetRoomId;

    private SsidRepository ssidRepository;
    private UnboundRepository unboundRepository;
    private BindingRepository bindingRepository;

    /**
     * getLoadingState returns this as MutableLiveData, so outside code can set loading updates
     * directly. The other streams are returned as read-only LiveData.
     */
    private MutableLiveData<LoadingState> loadingState = new MutableLiveData<LoadingState>();
    private MutableLiveData<SsidResult> ssidResult = new MutableLiveData<SsidResult>();
    private MutableLiveData<SetHomeWifiState> setHomeState = new MutableLiveData<SetHomeWifiState>();
    private MutableLiveData<UnboundResult> unboundResult = new MutableLiveData<UnboundResult>();
    private MutableLiveData<BindingState> bindingState = new MutableLiveData<BindingState>();

    public LiveData<BindingState> getBindingState() {
        return bindingState;
    }

    public MutableLiveData<LoadingState> getLoadingState() {
        return loadingState;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getDeviceSSID() {
        return deviceSSID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getHomeSSID() {
        return homeSSID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getPinCode() {
        return pinCode;
    }

    public LiveData<SetHomeWifiState> getSetHomeState() {
        return setHomeState;
    }

    public LiveData<SsidResult> getSsidResult() {
        return ssidResult;
    }

    public String getTargetRoomId() {
        return targetRoomId;
    }

    public LiveData<UnboundResult> getUnboundResult() {
        return unboundResult;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setDeviceSSID(String deviceSSID) {
        this.deviceSSID = deviceSSID;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setHomeSSID(String homeSSID) {
        this.homeSSID = homeSSID;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setTargetRoomId(String targetRoomId) {
        this.targetRoomId = targetRoomId;
    }

    /**
     * 扫描SSID
     */
    @MainThread
    public void scanSSID(Activity activity, boolean showAll) {
        String prefix = "";
        if (showAll == false) {
            prefix = "Cvi";
        }
        // ssidResult is also handed to the repository. setValue below must run on the main thread,
        // which the @MainThread annotation records.
        Result<SsidResult> scanResult = ssidRepository.scanSSID(activity, prefix, ssidResult);
        if (scanResult instanceof Result.Success) {
            SsidResult result = ((Result.Success<SsidResult>)scanResult).getData();
            ssidResult.setValue(result);
        }
        else if (scanResult instanceof Result.Execute) {
            ssidResult.setValue(new SsidResult(((Result.Execute) scanResult).getExecute()));
        }
        else {
            Exception e = ((Result.Error) scanResult).getError();
            ssidResult.setValue(new SsidResult(e.toString()));
        }
    }

    /**
     * 设置家庭WiFi热点
     */
    @MainThread
    public void setHomeWifi(Activity activity, boolean showAll) {
        String prefix = "";
        if (showAll == false) {
            prefix = "Cvi";
        }
        Result<SsidResult>  scanResult = ssidRepository.scanSSID(activity, prefix, ssidResult);
        if (scanResult instanceof Result.Success) {
            SsidResult result = ((Result.Success<SsidResult>)scanResult).getData();
            ssidResult.setValue(result);
        }
        else if (scanResult instanceof Result.Execute) {
            ssidResult.setValue(new SsidResult(((Result.Execute) scanResult).getExecute()));
        }
        else {
            Exception e = ((Result.Error) scanResult).getError();
            ssidResult.setValue(new SsidResult(e.toString()));
        }
    }

    /**
     * All four references are kept for the view model's lifetime. The factory decides which
     * repository instances are passed in.
     */
    public AddDeviceViewModel(Activity activity, SsidRepository ssidRepository, UnboundRepository unboundRepository, BindingRepository bindingRepository) {
        this.activity = activity;
        this.ssidRepository = ssidRepository;
        this.unboundRepository = unboundRepository;
        this.bindingRepository = bindingRepository;
    }
}
