/*
 * Keeps the platform's provisioning status in the default preferences, stored as the enum
 * constant's name and reached through one shared instance. setCurrentStatus writes it and
 * getCurrentStatus reads it back. getCurrentLocalStatus first lets the device's SIM state override
 * the stored value. Nothing is cached in the object, so every read sees the latest write.
 */
package com.dormeren.vvmclient.android.service.status;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.PhoneStatus;

/**
 * The provisioning status that the platform last sent by SMS, kept in the preferences.
 */
public class SubscribingStatus {
    /**
     * StatusSmsReceiver maps platform codes only to the first five values. The LOCALLY_UNKNOWN
     * values are what the getters here return when no platform status applies.
     */
    public enum ProvisioningStatus {
        NEW, READY, PROVISIONED, UNKNOWN, BLOCKED, LOCALLY_UNKNOWN_INITIAL, LOCALLY_UNKNOWN_AGAIN, LOCALLY_UNKNOWN_NOSIM
    }

    private static final SubscribingStatus sInstance = new SubscribingStatus();

    private SubscribingStatus() {
    }

    public static SubscribingStatus get() {
        return sInstance;
    }

    /**
     * @return the last status sent by the platform, LOCALLY_UNKNOWN_INITIAL before any
     */
    public ProvisioningStatus getCurrentStatus() {
        String status = VVMApplication.getSharedPreferences().getString(
                VVMApplication.getContext().getString(R.string.pref_status_value), null);
        // valueOf throws IllegalArgumentException if the stored text names no constant, for
        // example after a constant is renamed.
        return status == null ? ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL : ProvisioningStatus.valueOf(status);
    }

    /**
     * @return LOCALLY_UNKNOWN_NOSIM with no SIM, LOCALLY_UNKNOWN_AGAIN when the SIM changed, else
     * getCurrentStatus()
     */
    public ProvisioningStatus getCurrentLocalStatus() {
        TelephonyManager tm = (TelephonyManager) VVMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The checks run in a fixed order: a missing SIM wins over a changed SIM, and both win
        // over the stored value. A status saved for the previous SIM is therefore never returned.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM;
        }
        if (PhoneStatus.get().isNewSim()) {
            return ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN;
        }
        return getCurrentStatus();
    }

    public void setCurrentStatus(ProvisioningStatus status) {
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getCurrentStatus call right after this already sees the new value.
        VVMApplication.getSharedPreferences().edit().putString(
                VVMApplication.getContext().getString(R.string.pref_status_value), status.name()).apply();
    }
}
