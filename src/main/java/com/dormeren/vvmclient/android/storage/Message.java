/*
 * Holds one message row read by fromCursor and exposes its columns through getters. The tag,
 * status and V2T setters record their column in mChangedColumns and rebuild mValues, so the
 * pending ContentValues always hold exactly the changed columns with their current values.
 * updateInStorage sends those values to the content resolver for the row with this key, then
 * clears both. After deserialisation mValues is null, so updateContentValues, or any setter, must
 * run before updateInStorage.
 */
package com.dormeren.vvmclient.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A stored voice message (one row of DB.Messages). Changed fields are kept until updateInStorage()
 * writes them to the row.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Logger.getTagForClass(Message.class);

    public enum Status { UNREAD, READ }

    public enum Type { VOICE, X_EMPTY_CALL_CAPTURE }

    public enum SyncState { PARTIAL, FULL }

    private long mKey;
    private String mUid;
    private String mSender;
    private long mDepositDate;
    private long mExpiryDate;
    private String mFile;
    private String mText;
    private String mTag;
    private Status mStatus;
    private Type mType;
    private SyncState mSyncState;
    private long mV2TRequesting;

    /** Columns changed since the last write; survives serialisation, unlike mValues. */
    private final HashSet<String> mChangedColumns = new HashSet<String>();
    /**
     * Field initialisers do not run on deserialisation, so this is null in a deserialised copy
     * until updateContentValues recreates it.
     */
    private transient ContentValues mValues = new ContentValues();

    private Message() {
    }

    /**
     * The cursor must contain all twelve columns that MessageListItem lists, or
     * getColumnIndexOrThrow throws IllegalArgumentException. The status, type and sync-state texts
     * must equal enum names exactly, or valueOf throws.
     */
    public static Message fromCursor(Cursor c) {
        Message m = new Message();
        m.mKey = c.getLong(c.getColumnIndexOrThrow(DB.Messages._ID));
        m.mUid = c.getString(c.getColumnIndexOrThrow(DB.Messages.UID));
        m.mSender = c.getString(c.getColumnIndexOrThrow(DB.Messages.SENDER));
        m.mDepositDate = c.getLong(c.getColumnIndexOrThrow(DB.Messages.DEPOSIT_DATE));
        m.mExpiryDate = c.getLong(c.getColumnIndexOrThrow(DB.Messages.EXPIRY_DATE));
        m.mFile = c.getString(c.getColumnIndexOrThrow(DB.Messages.FILE));
        m.mText = c.getString(c.getColumnIndexOrThrow(DB.Messages.TEXT));
        m.mTag = c.getString(c.getColumnIndexOrThrow(DB.Messages.TAG));
        m.mStatus = Status.valueOf(c.getString(c.getColumnIndexOrThrow(DB.Messages.STATUS)));
        m.mType = Type.valueOf(c.getString(c.getColumnIndexOrThrow(DB.Messages.TYPE)));
        m.mSyncState = SyncState.valueOf(c.getString(c.getColumnIndexOrThrow(DB.Messages.SYNC_STATE)));
        m.mV2TRequesting = c.getLong(c.getColumnIndexOrThrow(DB.Messages.V2T_REQUESTING));
        return m;
    }

    public long getKey() {
        return mKey;
    }

    public String getMessageUId() {
        return mUid;
    }

    public String getSender() {
        return mSender;
    }

    public long getDepositDate() {
        return mDepositDate;
    }

    public String getFile() {
        return mFile;
    }

    public String getText() {
        return mText;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
        changed(DB.Messages.TAG);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
        changed(DB.Messages.STATUS);
    }

    public Type getType() {
        return mType;
    }

    public SyncState getSynchronizationState() {
        return mSyncState;
    }

    /**
     * Compares milliseconds with the current time. A stored expiry of 0 is always in the past, so
     * such a message counts as expired.
     */
    public boolean hasExpired() {
        return mExpiryDate < System.currentTimeMillis();
    }

    public long isV2TRequesting() {
        return mV2TRequesting;
    }

    public void setV2TRequesting(long requesting) {
        mV2TRequesting = requesting;
        changed(DB.Messages.V2T_REQUESTING);
    }

    public ContactWrapper getCachedContactInfo() {
        return ContactCache.getInstance().getContact(mSender);
    }

    /**
     * Every setter goes through here. The set keeps a column only once however often it changes,
     * and the whole ContentValues is rebuilt rather than edited.
     */
    private void changed(String column) {
        mChangedColumns.add(column);
        updateContentValues();
    }

    /**
     * Rebuilds the values of the changed columns (ContentValues do not survive serialisation).
     */
    public void updateContentValues() {
        mValues = new ContentValues();
        if (mChangedColumns.contains(DB.Messages.TAG)) mValues.put(DB.Messages.TAG, mTag);
        // The status is written as its enum name, the same text fromCursor turns back into a
        // constant with valueOf.
        if (mChangedColumns.contains(DB.Messages.STATUS)) mValues.put(DB.Messages.STATUS, mStatus.name());
        if (mChangedColumns.contains(DB.Messages.V2T_REQUESTING)) mValues.put(DB.Messages.V2T_REQUESTING, mV2TRequesting);
    }

    /**
     * Writes the changed columns to this message's row.
     */
    public void updateInStorage() {
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Storage|update message " + mKey + ": " + mValues);
        // The update is limited to the row whose _ID equals this key, and only the columns in
        // mValues are written.
        VVMApplication.getContext().getContentResolver().update(DB.Messages.CONTENT_URI, mValues,
                DB.Messages._ID + "=?", new String[]{String.valueOf(mKey)});
        // The count of rows updated is not examined. The pending changes are dropped after the
        // call either way, so the same change is not sent twice.
        mChangedColumns.clear();
        mValues = new ContentValues();
    }
}
