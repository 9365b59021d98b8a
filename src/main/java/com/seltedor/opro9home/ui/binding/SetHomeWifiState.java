/*
 * Carries one outcome of setting the device's home Wi-Fi: an error message, an execute code with
 * an optional step, or a JSON success payload. Each constructor fills only its own fields and
 * leaves the rest null, so callers tell the cases apart by which getter returns non-null.
 */
package com.seltedor.opro9home.ui.binding;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class SetHomeWifiState {

    @Nullable
    private String error;
    @Nullable
    private Integer execute;
    @Nullable
    private Integer step;

    @Nullable
    private JsonObject success;

    public SetHomeWifiState(@Nullable String error) {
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
    public Integer getStep() {
        return step;
    }

    @Nullable
    public JsonObject getSuccess() {
        return success;
    }

    public SetHomeWifiState(@Nullable JsonObject success) {
        this.success = success;
    }

    /**
     * A bare null argument is ambiguous among these overloads at compile time, so a typed value
     * such as (Integer) null is needed.
     */
    public SetHomeWifiState(@Nullable Integer execute) {
        this.execute = execute;
    }

    public SetHomeWifiState(@Nullable Integer execute, @Nullable Integer step) {
        this.execute = execute;
        this.step = step;
    }
}
