/*
 * Holds the outcome of a room operation as one of four values (a success JSON object, a room list,
 * an error text or an integer), set by whichever constructor is used; the other three getters
 * return null. Callers tell the kind apart by which getter returns a non-null value, and a null
 * argument leaves all four null.
 */
package com.seltedor.opro9home.ui.main.room;

import androidx.annotation.Nullable;

import com.seltedor.opro9home.data.model.Room;
import com.google.gson.JsonObject;

import java.util.ArrayList;

// result container of room operation, holding one of 4 types of data.
public class RoomListResult {

    @Nullable private JsonObject success;
    @Nullable private ArrayList<Room> list;
    @Nullable private String error;
    @Nullable private Integer execute;

    public RoomListResult(@Nullable String error) {
        this.error = error;
    }

    public RoomListResult(@Nullable Integer execute) {
        this.execute = execute;
    }

    public RoomListResult(@Nullable JsonObject success) {
        this.success = success;
    }

    public RoomListResult(@Nullable ArrayList<Room> list) {
        this.list = list;
    }

    @Nullable
    public JsonObject getSuccess() {
        return success;
    }

    @Nullable
    public String getError() {
        return error;
    }

    @Nullable
    public ArrayList<Room> getList() {
        return list;
    }

    @Nullable
    public Integer getExecute() {
        return execute;
    }
}
