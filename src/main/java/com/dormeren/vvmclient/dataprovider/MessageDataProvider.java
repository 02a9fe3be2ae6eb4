/*
 * Reads the messages table through the content resolver; getInstance wraps the given context in a
 * new object on every call.
 */
package com.dormeren.vvmclient.dataprovider;

import android.content.Context;
import android.database.Cursor;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * Reads messages from VVMProvider.
 */
public class MessageDataProvider {
    private static final String TAG = Logger.getTagForClass(MessageDataProvider.class);

    private final Context mContext;

    private MessageDataProvider(Context context) {
        mContext = context;
    }

    public static MessageDataProvider getInstance(Context context) {
        return new MessageDataProvider(context);
    }

    /**
     * The newest unread message, or null when there is none.
     */
    public Message getOnlyNewMessageObj() {
        // Selects rows whose status is UNREAD, newest deposit first: unread dates 1000, 3000 and
        // 2000 put 3000 on the first row.
        Cursor c = mContext.getContentResolver().query(DB.Messages.CONTENT_URI, MessageListItem.MESSAGE_QUERY_FIELDS,
                DB.Messages.STATUS + "=?", new String[]{Message.Status.UNREAD.name()},
                DB.Messages.DEPOSIT_DATE + " DESC");
        try {
            // The count logged is every unread row, not just the one returned.
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|unread messages: " + c.getCount());
            return c.moveToFirst() ? Message.fromCursor(c) : null;
        } finally {
            // Closed in finally, so the cursor is released even if fromCursor throws.
            c.close();
        }
    }
}
