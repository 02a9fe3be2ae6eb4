package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * SIM checks against the subscriber id stored with the last status SMS.
 */
public class PhoneStatus {
    private static final PhoneStatus sInstance = new PhoneStatus();

    private PhoneStatus() {
    }

    public static PhoneStatus get() {
        return sInstance;
    }

    /**
     * @return true when the SIM's subscriber id differs from the one stored with the last status,
     * false before any
     */
    public boolean isNewSim() {
        Context context = VVMApplication.getContext();
        String stored = VVMApplication.getSharedPreferences().getString(context.getString(R.string.pref_status_subscriber_id), null);
        if (stored == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return !stored.equals(tm.getSubscriberId());
    }
}
