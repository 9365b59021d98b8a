/*
 * Carries one outcome of a device request: an execute code, a JSON success object, a device list
 * or an error message. Each constructor fills exactly one field and leaves the rest null, so an
 * observer tells the kind apart by which getter returns non-null.
 */
package com.seltedor.opro9home.ui.main.home;

import androidx.annotation.Nullable;

import com.seltedor.iot_lib.api.BindingDevice;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BindingDeviceResult {

    @Nullable
    private Integer execute;

    @Nullable
    private JsonObject success;

    @Nullable
    private ArrayList<BindingDevice> list;

    @Nullable
    private String error;

    /**
     * With four single-argument overloads taking reference types, a bare null argument does not
     * compile; a cast is needed to pick the constructor.
     */
    public BindingDeviceResult(@Nullable Integer execute) {
        this.execute = execute;
    }

    public BindingDeviceResult(@Nullable JsonObject success) {
        this.success = success;
    }

    public BindingDeviceResult(@Nullable ArrayList<BindingDevice> list) {
        this.list = list;
    }

    public BindingDeviceResult(@Nullable String error) {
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
    public ArrayList<BindingDevice> getList() {
        return list;
    }

    @Nullable
    public JsonObject getSuccess() {
        return success;
    }
}
