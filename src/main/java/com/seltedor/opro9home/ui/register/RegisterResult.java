/*
 * Holds one outcome of a register call: a success object, an execute code or an error message.
 * Each of the three is set by its own constructor, and the other two stay null.
 */
package com.seltedor.opro9home.ui.register;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class RegisterResult {
    @Nullable
    private JsonObject success;
    @Nullable
    private Integer execute;
    @Nullable
    private String error;

    public @Nullable String getError() {
        return error;
    }

    public @Nullable Integer getExecute() {
        return execute;
    }

    @Nullable
    public JsonObject getSuccess() {
        return success;
    }

    /**
     * A bare null argument would not compile, because three single-argument constructors all
     * accept it; callers must pass a typed value.
     */
    public RegisterResult(@Nullable JsonObject success) {
        this.success = success;
    }

    public RegisterResult(@Nullable Integer execute) {
        this.execute = execute;
    }

    public RegisterResult(@Nullable String error) {
        this.error = error;
    }
}
