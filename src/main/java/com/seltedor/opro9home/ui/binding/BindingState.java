/*
 * Carries one binding outcome: each constructor sets exactly one of success, execute or error and
 * leaves the other two null. All three constructors take a single reference argument, so a bare
 * null literal is ambiguous and does not compile; callers must pass a typed value.
 */
package com.seltedor.opro9home.ui.binding;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class BindingState {
    @Nullable
    private JsonObject success;
    @Nullable
    private Integer execute;
    @Nullable
    private String error;

    public BindingState(@Nullable String error) {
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
    public JsonObject getSuccess() {
        return success;
    }

    public BindingState(@Nullable JsonObject success) {
        this.success = success;
    }

    public BindingState(@Nullable Integer execute) {
        this.execute = execute;
    }
}
