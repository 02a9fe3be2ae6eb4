/*
 * Immutable value for one greeting: its type, whether it is active, and its file. fromCursor
 * builds one from a row by matching the stored type and state texts to enum names. getFakeDefault
 * supplies a stand-alone active standard greeting that no row backs.
 */
package com.dormeren.vvmclient.android.storage.item;

import android.database.Cursor;

import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.Serializable;

/**
 * A greeting (one row of DB.Greetings).
 */
public class Greeting implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type { STANDARD_GREETING, CUSTOM_GREETING, NAME_GREETING }

    public enum State { ACTIVE, INACTIVE }

    private final Type mType;
    private final State mState;
    private final String mFile;

    public Greeting(Type type, State state, String file) {
        mType = type;
        mState = state;
        mFile = file;
    }

    public static Greeting fromCursor(Cursor c) {
        // The cursor needs the TYPE, STATE and FILE columns. The type and state texts must equal
        // the enum names exactly, or valueOf throws IllegalArgumentException.
        return new Greeting(Type.valueOf(c.getString(c.getColumnIndexOrThrow(DB.Greetings.TYPE))),
                State.valueOf(c.getString(c.getColumnIndexOrThrow(DB.Greetings.STATE))),
                c.getString(c.getColumnIndexOrThrow(DB.Greetings.FILE)));
    }

    /**
     * The standard greeting shown while no custom or name greeting is active; it has no file.
     */
    public static Greeting getFakeDefault() {
        // The file is an empty string rather than null, so getFile() on this greeting returns a
        // non-null value.
        return new Greeting(Type.STANDARD_GREETING, State.ACTIVE, "");
    }

    public Type getType() {
        return mType;
    }

    public State getState() {
        return mState;
    }

    public String getFile() {
        return mFile;
    }
}
