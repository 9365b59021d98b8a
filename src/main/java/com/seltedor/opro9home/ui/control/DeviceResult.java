/*
 * Wraps the outcome of a device request. The constructor used decides which single field is set:
 * success JSON, an execute code or an error text. The remaining getters return null.
 */
package com.seltedor.opro9home.ui.control;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class DeviceResult {
    @Nullable
    private String error;
    @Nullable
    private Integer execute;
    @Nullable
    private JsonObject success;

    @Nullable
    public String getError() {
        return error;
    }

    @Nullable
    public Integer getExecute() {
        return execute;
    }

    @Nullable
    public JsonObject getSuccess() {
        return success;
    }

    public DeviceResult(@Nullable JsonObject success) {
        this.success = success;
    }

    public DeviceResult(@Nullable Integer execute) {
        this.execute = execute;
    }

    public DeviceResult(@Nullable String error) {
        this.error = error;
    }
}
