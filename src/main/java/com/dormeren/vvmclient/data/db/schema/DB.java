/*
 * Contract constants shared by VVMProvider and its callers: the authority and, per table, the
 * name, content URI and column names.
 */
package com.dormeren.vvmclient.data.db.schema;

import android.net.Uri;

/**
 * Names of the tables and columns of the VVMProvider database.
 */
public final class DB {
    public static final String AUTHORITY = "com.dormeren.vvmclient.provider";

    public static final class Messages {
        public static final String TABLE = "messages";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        public static final String _ID = "_id";
        public static final String UID = "uid";
        public static final String SENDER = "sender";
        public static final String DEPOSIT_DATE = "deposit_date";
        public static final String EXPIRY_DATE = "expiry_date";
        public static final String FILE = "file";
        public static final String TEXT = "text";
        public static final String TAG = "tag";
        /**
         * Holds Message.Status names such as UNREAD; the table defaults new rows to UNREAD.
         */
        public static final String STATUS = "status";
        public static final String TYPE = "type";
        public static final String SYNC_STATE = "sync_state";
        public static final String V2T_REQUESTING = "v2t_requesting";
    }

    public static final class Greetings {
        public static final String TABLE = "greetings";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        public static final String _ID = "_id";
        public static final String TYPE = "type";
        /**
         * Holds Greeting.State names; setActiveGreeting leaves one row ACTIVE and the rest
         * INACTIVE.
         */
        public static final String STATE = "state";
        public static final String FILE = "file";
    }
}
