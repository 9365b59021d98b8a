/*
 * Holds one outcome of a home request: an error message, an execute code, a list of homes, or a
 * raw success JSON object. Each constructor sets one field and leaves the other three null. A
 * caller tells the cases apart by which getter returns non-null.
 */
package com.seltedor.opro9home.ui.main.home;

import androidx.annotation.Nullable;

import com.seltedor.opro9home.data.model.Home;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class HomeListResult {
    @Nullable
    private String error;
    @Nullable
    private Integer execute;
    @Nullable
    private ArrayList<Home> list;

    @Nullable
    private JsonObject success;

    public HomeListResult(@Nullable String error) {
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
    public ArrayList<Home> getList() {
        return list;
    }

    @Nullable
    public JsonObject getSuccess() {
        return success;
    }

    public HomeListResult(@Nullable JsonObject success) {
        this.success = success;
    }

    public HomeListResult(@Nullable ArrayList<Home> list) {
        this.list = list;
    }

    public HomeListResult(@Nullable Integer execute) {
        this.execute = execute;
    }

}
