package com.dormeren.vvmclient.android.ui;

import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * A row of the message list.
 */
public class MessageListItem {
    /** The columns that Message.fromCursor reads. */
    public static final String[] MESSAGE_QUERY_FIELDS = {
            DB.Messages._ID, DB.Messages.UID, DB.Messages.SENDER, DB.Messages.DEPOSIT_DATE,
            DB.Messages.EXPIRY_DATE, DB.Messages.FILE, DB.Messages.TEXT, DB.Messages.TAG,
            DB.Messages.STATUS, DB.Messages.TYPE, DB.Messages.SYNC_STATE, DB.Messages.V2T_REQUESTING};
}
