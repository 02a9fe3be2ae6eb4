/*
 * Serves the messages and greetings tables from one SQLite file. Each call maps its URI to a table
 * with getTable, runs the operation on the helper's database, and after writes notifies observers
 * of that URI, reaching cursors that query registered on it. DatabaseHelper.onCreate builds both
 * tables the first time a database is requested.
 */
package com.dormeren.vvmclient.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * The application's content provider: one SQLite database holding the messages and greetings tables.
 */
public class VVMProvider extends ContentProvider {
    private static final String TAG = Logger.getTagForClass(VVMProvider.class);

    private static final String DATABASE_NAME = "vvm.db";
    /**
     * onUpgrade is empty, so raising this number runs no migration and leaves existing tables
     * unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final int MESSAGES = 1;
    private static final int GREETINGS = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the bare table paths match; a URI with an id appended, such as the one insert
        // returns, makes getTable throw.
        URI_MATCHER.addURI(DB.AUTHORITY, DB.Messages.TABLE, MESSAGES);
        URI_MATCHER.addURI(DB.AUTHORITY, DB.Greetings.TABLE, GREETINGS);
    }

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Whether any message is stored.
     */
    public static boolean hasMessages() {
        // Goes through the content resolver, so it works without the provider instance; count(*)
        // always yields one row, holding 0 for an empty table.
        Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Messages.CONTENT_URI,
                new String[]{"count(*)"}, null, null, null);
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; no database file is opened until the first query or write.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registers the cursor for the request URI, so a later notifyChange on that URI tells its
        // observers to re-query.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(getTable(uri), null, values);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Storage|inserted " + uri + " id:" + id);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLite returns row id -1 when the insert fails; otherwise id 7 yields the table URI with
        // /7 appended, whose last segment TestSupport parses back.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row, which GreetingDataprovider relies on to reset all
        // greetings to INACTIVE.
        int count = mOpenHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either table.
        return null;
    }

    private static String getTable(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                return DB.Messages.TABLE;
            case GREETINGS:
                return DB.Greetings.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns left out of an insert take these defaults: status UNREAD, type VOICE, sync
            // state PARTIAL and v2t_requesting 0.
            db.execSQL("CREATE TABLE " + DB.Messages.TABLE + " ("
                    + DB.Messages._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DB.Messages.UID + " TEXT, "
                    + DB.Messages.SENDER + " TEXT, "
                    + DB.Messages.DEPOSIT_DATE + " INTEGER, "
                    + DB.Messages.EXPIRY_DATE + " INTEGER, "
                    + DB.Messages.FILE + " TEXT, "
                    + DB.Messages.TEXT + " TEXT, "
                    + DB.Messages.TAG + " TEXT, "
                    + DB.Messages.STATUS + " TEXT DEFAULT 'UNREAD', "
                    + DB.Messages.TYPE + " TEXT DEFAULT 'VOICE', "
                    + DB.Messages.SYNC_STATE + " TEXT DEFAULT 'PARTIAL', "
                    + DB.Messages.V2T_REQUESTING + " INTEGER DEFAULT 0)");
            // TYPE carries no unique constraint; one row per type is kept only by
            // GreetingDataprovider updating before it inserts.
            db.execSQL("CREATE TABLE " + DB.Greetings.TABLE + " ("
                    + DB.Greetings._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DB.Greetings.TYPE + " TEXT, "
                    + DB.Greetings.STATE + " TEXT DEFAULT 'INACTIVE', "
                    + DB.Greetings.FILE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
