/*
 * Holds one result of a Wi-Fi scan request: an error message, an execute code or a list of SSIDs.
 * Each constructor fills one field and leaves the other two null.
 */
package com.seltedor.opro9home.ui.binding;

import androidx.annotation.Nullable;

import com.seltedor.opro9home.data.model.SSID;

import java.util.List;

public class SsidResult {

    @Nullable
    private String error;
    @Nullable
    private Integer execute;
    @Nullable
    private List<SSID> ssidList;

    public SsidResult(@Nullable String error) {
        this.error = error;
    }

    @Nullable
    public String getError() {
        return error;
    }

    @Nullable
    public Integer getExecute() {
        return execute;
    }

    @Nullable
    public List<SSID> getSsidList() {
        return ssidList;
    }

    public SsidResult(@Nullable List<SSID> ssidList) {
        this.ssidList = ssidList;
    }

    public SsidResult(@Nullable Integer execute) {
        this.execute = execute;
    }
}
