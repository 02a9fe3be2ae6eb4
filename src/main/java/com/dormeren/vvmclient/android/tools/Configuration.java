/*
 * Reads and writes settings in the default shared preferences, each under its own key. Getters
 * without a stored value fall back to a fixed default or to a string resource. Only the progress
 * flag lives in the object's field, so it resets with each new instance. Setters use apply, which
 * updates the in-memory preferences at once and writes to disk in the background.
 */
package com.dormeren.vvmclient.android.tools;

import com.dormeren.vvmclient.android.R;

/**
 * User and operator settings, kept in the default preferences.
 */
public class Configuration {
    private static final String KEY_SPEAKERPHONE = "speakerphone_status";
    private static final String KEY_LICENSE_SERVER_URL = "license_server_url";
    private static final String KEY_PLATFORM_URL = "platform_url";
    private static final String KEY_PIN_LAST_SET_DATE = "pin_code_last_set_date";
    private static final String KEY_USER_DEMAND_TEXT = "user_demand_text_messages";
    private static final String KEY_AUTO_PLAYBACK_MODE = "auto_playback_mode";

    /** Not persisted: a sync in progress does not survive the process. */
    private boolean mGlobalProgressStatus = false;

    /**
     * Package-private, so instances come from inside this package. VVMApplication.getConfiguration
     * creates one lazily and hands out that same instance.
     */
    Configuration() {
    }

    public boolean isShowingGlobalProgressStatus() {
        return mGlobalProgressStatus;
    }

    public void setGlobalProgressStatus(boolean status) {
        mGlobalProgressStatus = status;
    }

    public boolean getSpeakerPhoneStatus() {
        return VVMApplication.getSharedPreferences().getBoolean(KEY_SPEAKERPHONE, false);
    }

    public void setSpeakerPhoneStatus(boolean status) {
        VVMApplication.getSharedPreferences().edit().putBoolean(KEY_SPEAKERPHONE, status).apply();
    }

    public String getLicenseServerUrl() {
        // A stored URL overrides the one in the resources. No setter in this class writes this key
        // or the platform URL key.
        return VVMApplication.getSharedPreferences().getString(KEY_LICENSE_SERVER_URL,
                VVMApplication.getContext().getString(R.string.license_server_url));
    }

    public String getPlatformUrl() {
        return VVMApplication.getSharedPreferences().getString(KEY_PLATFORM_URL,
                VVMApplication.getContext().getString(R.string.platform_url));
    }

    /**
     * @return the time the platform last accepted a PIN, 0 before
     */
    public long getPinCodeLastSetDate() {
        return VVMApplication.getSharedPreferences().getLong(KEY_PIN_LAST_SET_DATE, 0L);
    }

    public void setPinCodeLastSetDate(long date) {
        VVMApplication.getSharedPreferences().edit().putLong(KEY_PIN_LAST_SET_DATE, date).apply();
    }

    public boolean isUserDemandTextMessages() {
        // Defaults to true while the key has never been stored, so the setting counts as on until
        // it is written as false.
        return VVMApplication.getSharedPreferences().getBoolean(KEY_USER_DEMAND_TEXT, true);
    }

    public String getAutoPlaybackMode() {
        // The fallback mode comes from a string resource, so it follows the app's resource
        // configuration rather than a constant.
        return VVMApplication.getSharedPreferences().getString(KEY_AUTO_PLAYBACK_MODE,
                VVMApplication.getContext().getString(R.string.settings_automatic_playback_mode_default));
    }
}
