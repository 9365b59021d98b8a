/*
 * Persists the phone's default Home and Room as Gson JSON strings in the private "setting"
 * SharedPreferences. getInstance must first be called with a non-null Context. The static getters
 * and setters all use the static preferences field, which only the constructor assigns, and they
 * throw NullPointerException until it is set.
 */
package com.seltedor.opro9home.mvc;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.data.model.Room;
import com.google.gson.Gson;

public class SavedData {
    private static SavedData instance = null;
    /**
     * Static, yet assigned from the instance constructor. If the first getInstance call passes a
     * null context, this stays null while the singleton is still created, so later getInstance
     * calls cannot assign it.
     */
    private static SharedPreferences preferences;
    private static Gson gson = new Gson();

    private SavedData(Context context) {
        if (context != null) {
            preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
    }

    public static SavedData getInstance(Context context){
        if (instance == null) {
            instance = new SavedData(context);
        }
        return instance;
    }

    public static Home getPhoneDefaultHome(){
        // The string "null" is both the default for a missing key and what Gson writes for a null
        // Home. An unset value and a stored null therefore both read back as null.
        String json = preferences.getString("phone_default_home", "null");
        Home home;
        if (json.equals("null")) {
            home = null;
        }
        else {
            home = gson.fromJson(json, Home.class);
        }
        return home;
    }

    public static Room getPhoneDefaultRoom(){
        String json = preferences.getString("phone_default_room", "null");
        Room room;
        if (json.equals("null")) {
            room = null;
        }
        else {
            room = gson.fromJson(json, Room.class);
        }
        return room;
    }

    public static void setPhoneDefaultHome(Home home){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phone_default_home", gson.toJson(home, Home.class));
        editor.apply(); // 提交一次数据
    }

    public static void setPhoneDefaultRoom(Room room){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phone_default_room", gson.toJson(room, Room.class));
        editor.apply(); // 提交一次数据
    }
}
