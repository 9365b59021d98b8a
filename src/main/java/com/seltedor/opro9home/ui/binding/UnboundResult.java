/*
 * Carries one result value: an error message, a found device, an integer execute result or a JSON
 * object, set by whichever constructor is used, while the other getters return null. A bare null
 * argument does not compile, because four constructors take one reference each, so it must be cast
 * to choose one.
 */
package com.seltedor.opro9home.ui.binding;

import androidx.annotation.Nullable;

import com.seltedor.opro9home.data.model.UnboundDevice;
import com.google.gson.JsonObject;

/**
 * Result holding an error message, a found device, an execute result or a JSON response.
 */
public class UnboundResult {
    @Nullable
    private String errorMessage;
    @Nullable
    private UnboundDevice unboundDevice;
    @Nullable
    private Integer executeResult;
    @Nullable
    private JsonObject successJson;

    public UnboundResult(@Nullable String error) {
        errorMessage = error;
    }
    @Nullable
    public String getError() {
        return errorMessage;
    }

    public UnboundResult(@Nullable UnboundDevice device) {
        unboundDevice = device;
    }

    @Nullable
    public UnboundDevice getUnboundDevice() {
        return unboundDevice;
    }

    /**
     * The value is a boxed Integer, so a result built by another constructor returns null from
     * getExecute, not 0.
     */
    public UnboundResult(@Nullable Integer execute) {
        executeResult = execute;
    }

    @Nullable
    public Integer getExecute() {
        return executeResult;
    }

    public UnboundResult(@Nullable JsonObject json) {
        successJson = json;
    }

    @Nullable
    public JsonObject getSuccess() {
        return successJson;
    }
}
