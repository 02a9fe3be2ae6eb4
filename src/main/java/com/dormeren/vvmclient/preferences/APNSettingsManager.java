/*
 * Looks up and adds APN rows in the system telephony provider through the application context's
 * content resolver. Both lookups go through queryId, which projects only _id and returns the first
 * row's id as text, or an empty string when the cursor is null or has no rows.
 */
package com.dormeren.vvmclient.preferences;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Reads and writes APNs in the system's APN provider (Telephony.Carriers).
 */
public class APNSettingsManager {
    private static final String TAG = Logger.getTagForClass(APNSettingsManager.class);

    // Telephony.Carriers.CONTENT_URI, parsed here: the class is public only from API 19.
    private static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * The _id of the preferred APN, "" when there is none.
     */
    public static String getDefaultApnIdFromDb() {
        // No selection: the preferapn URI itself selects the preferred row.
        return queryId(PREFERRED_APN_URI, null, null);
    }

    /**
     * The _id of the APN row with these values, "" when there is none.
     */
    public static String getCustomApnIdFromDb(String name, String apn, String mcc, String mnc) {
        // All four values must match exactly; when several rows match, the first returned row's id
        // is used.
        return queryId(CARRIERS_URI, Telephony.Carriers.NAME + "=? AND " + Telephony.Carriers.APN + "=? AND "
                + Telephony.Carriers.MCC + "=? AND " + Telephony.Carriers.MNC + "=?",
                new String[]{name, apn, mcc, mnc});
    }

    public static void insertCustomApnInDb(String name, String apn, String mcc, String mnc) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Carriers.NAME, name);
        values.put(Telephony.Carriers.APN, apn);
        values.put(Telephony.Carriers.MCC, mcc);
        values.put(Telephony.Carriers.MNC, mnc);
        // NUMERIC is mcc followed by mnc, so mcc 310 and mnc 260 give 310260.
        values.put(Telephony.Carriers.NUMERIC, mcc + mnc);
        // The row URI is used only for the log line.
        Uri row = resolver().insert(CARRIERS_URI, values);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|inserted apn: " + row);
    }

    private static String queryId(Uri uri, String selection, String[] selectionArgs) {
        Cursor c = resolver().query(uri, new String[]{Telephony.Carriers._ID}, selection, selectionArgs, null);
        // A null cursor, which a resolver can return when the provider is unavailable, also yields
        // an empty string.
        if (c == null) {
            return "";
        }
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    private static ContentResolver resolver() {
        return VVMApplication.getContext().getContentResolver();
    }
}
