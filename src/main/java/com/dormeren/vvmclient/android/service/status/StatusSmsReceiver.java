/*
 * Joins the parts of an incoming SMS into one body and ignores it unless the body starts with the
 * status prefix. The text after the prefix is split on semicolons, and each "st=" field is mapped
 * to a ProvisioningStatus. For a recognised code, the SIM's subscriber id is saved in the
 * preferences before the status is stored through SubscribingStatus, so the two are written
 * together. Unknown codes and all other fields change nothing.
 */
package com.dormeren.vvmclient.android.service.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Receives the platform's status SMS, OMTP's "//VVM:STATUS:st=N;rc=0;...", and stores the status
 * with the SIM's subscriber id.
 */
public class StatusSmsReceiver extends BroadcastReceiver {
    private static final String TAG = Logger.getTagForClass(StatusSmsReceiver.class);
    private static final String STATUS_PREFIX = "//VVM:STATUS:";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS arrives in several parts. They are joined in order so that fields continuing
        // into later parts are still read.
        StringBuilder body = new StringBuilder();
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(sms.getMessageBody());
        }
        if (!body.toString().startsWith(STATUS_PREFIX)) {
            return;
        }
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Status SMS: " + body);
        // Example: "//VVM:STATUS:st=R;rc=0" gives the fields "st=R" and "rc=0", and only the first
        // sets a status (READY). If several st= fields appear, each is applied in turn, so the
        // last recognised one stays stored.
        for (String field : body.substring(STATUS_PREFIX.length()).split(";")) {
            if (!field.startsWith("st=")) {
                continue;
            }
            // substring(3) drops "st=", and trim allows surrounding spaces, so "st= P " still
            // gives PROVISIONED.
            SubscribingStatus.ProvisioningStatus status = toStatus(field.substring(3).trim());
            if (status != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                VVMApplication.getSharedPreferences().edit()
                        .putString(context.getString(R.string.pref_status_subscriber_id), tm.getSubscriberId()).apply();
                SubscribingStatus.get().setCurrentStatus(status);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive. Lowercase letters, an empty code or any other text
     * give null, and the caller then skips the field.
     */
    private static SubscribingStatus.ProvisioningStatus toStatus(String st) {
        switch (st) {
            case "N":
                return SubscribingStatus.ProvisioningStatus.NEW;
            case "R":
                return SubscribingStatus.ProvisioningStatus.READY;
            case "P":
                return SubscribingStatus.ProvisioningStatus.PROVISIONED;
            case "U":
                return SubscribingStatus.ProvisioningStatus.UNKNOWN;
            case "B":
                return SubscribingStatus.ProvisioningStatus.BLOCKED;
            default:
                return null;
        }
    }
}
