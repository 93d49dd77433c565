package com.sollavo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Named preference files, and string lists stored in them as JSON arrays.
 */
public class PreferencesHelper {

    public static SharedPreferences getPreferences(String name) {
        // Needs SollavoApplication.onCreate to have run, since the context comes from there.
        return SollavoApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent or its value is not a JSON array.
     */
    public static ArrayList<String> getStringArrayPref(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                // getString turns other element types into text, so a number 3 reads back as "3"
                // and a JSON null as "null".
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setStringArrayPref(SharedPreferences preferences, String key, ArrayList<String> values) {
        // commit() writes before returning; its result is ignored. An empty list is stored as "[]"
        // and reads back as an empty list, not null.
        preferences.edit().putString(key, new JSONArray(values).toString()).commit();
    }
}
