package com.dormeren.vvmclient.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * Reads and writes greetings through VVMProvider. One row per greeting type.
 */
public class GreetingDataprovider {
    private static final String TAG = Logger.getTagForClass(GreetingDataprovider.class);

    private final Context mContext;

    private GreetingDataprovider(Context context) {
        mContext = context;
    }

    public static GreetingDataprovider getInstance(Context context) {
        return new GreetingDataprovider(context);
    }

    public Cursor getAllGreetings() {
        return mContext.getContentResolver().query(DB.Greetings.CONTENT_URI, null, null, null, null);
    }

    /**
     * @return the stored recording of the type, null when it has none
     */
    public String getGreetingFile(Greeting.Type type) {
        Cursor c = mContext.getContentResolver().query(DB.Greetings.CONTENT_URI, new String[]{DB.Greetings.FILE},
                DB.Greetings.TYPE + "=?", new String[]{type.name()}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The given greeting becomes the one ACTIVE greeting (its row is created if its type has none);
     * every other row becomes INACTIVE.
     */
    public void setActiveGreeting(Greeting greeting) {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|active greeting: " + greeting.getType());
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DB.Greetings.STATE, Greeting.State.INACTIVE.name());
        cr.update(DB.Greetings.CONTENT_URI, values, null, null);

        values.put(DB.Greetings.STATE, Greeting.State.ACTIVE.name());
        values.put(DB.Greetings.FILE, greeting.getFile());
        String[] type = new String[]{greeting.getType().name()};
        if (cr.update(DB.Greetings.CONTENT_URI, values, DB.Greetings.TYPE + "=?", type) == 0) {
            values.put(DB.Greetings.TYPE, type[0]);
            cr.insert(DB.Greetings.CONTENT_URI, values);
        }
    }
}
