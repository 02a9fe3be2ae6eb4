/*
 * Wraps the context's default SharedPreferences; getInstance builds a new wrapper on each call,
 * and all instances read and write the same file.
 */
package com.dormeren.vvmclient.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application's default shared preferences.
 */
public class VVMPreferences {
    public static final String NEED_REGISTRATION = "need_registration";

    private final SharedPreferences mPreferences;

    private VVMPreferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static VVMPreferences getInstance(Context context) {
        return new VVMPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        // commit writes synchronously on the calling thread; its success result is dropped.
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * True until the licence server accepts this number.
     */
    public boolean isNeedRegistration() {
        // An absent key reads as true, so a fresh install needs registration until something
        // stores false.
        return mPreferences.getBoolean(NEED_REGISTRATION, true);
    }
}
