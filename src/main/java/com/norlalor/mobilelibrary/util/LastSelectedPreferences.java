/*
 * Stores long values in the app's private shared preferences, with separate keys per fragment
 * type, project and user. One instance is created from the first Context passed in and reused
 * after that. Each key joins the fragment's simple class name, the given name, and the projectId
 * and userEmail strings from the fragment's state bundle when they are present.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.norlalor.mobilelibrary.fragments.GenericViewFragment;

public class LastSelectedPreferences {
    private final SharedPreferences sharedPreferences;

    private static LastSelectedPreferences instance;

    private LastSelectedPreferences(Context context) {
        // The preference file is named after the package and is private to the app.
        this.sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized LastSelectedPreferences getInstance(Context context) {
        if(instance == null) {
            instance = new LastSelectedPreferences(context);
        }
        return instance;
    }

    public void setValue(GenericViewFragment fragment, String name, long value) {
        // apply() writes to disk in the background, but getValue sees the new value at once.
        sharedPreferences.edit().putLong(getKey(fragment, name), value).apply();
    }

    public long getValue(GenericViewFragment fragment, String name, long defaultValue) {
        return sharedPreferences.getLong(getKey(fragment, name), defaultValue);
    }

    public void removeValue(GenericViewFragment fragment, String name) {
        sharedPreferences.edit().remove(getKey(fragment, name)).apply();
    }

    private String getKey(GenericViewFragment fragment, String name) {
        // Example: a fragment class named ListFragment, the name "sort", projectId "p1" and no
        // userEmail give the key "ListFragmentsortp1".
        String key = fragment.getClass().getSimpleName() + name;
        Bundle args = fragment.getState();
        if(args != null) {
            key = key + (args.containsKey("projectId") ? args.getString("projectId") : "");
            key = key + (args.containsKey("userEmail") ? args.getString("userEmail") : "");
        }
        return key;
    }
}
