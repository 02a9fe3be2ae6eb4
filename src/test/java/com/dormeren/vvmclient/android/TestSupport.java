package com.dormeren.vvmclient.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.data.db.schema.DB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.VoicemailPlatformStub;

/** What the tests share: the platform stand-in, the service as the host creates it, permissions, stored messages. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the platform stand-in on a free loopback port and points the app's setting at it; stop it after the test. */
    public static VoicemailPlatformStub platform(Map<String, String> transcriptions) throws Exception {
        VoicemailPlatformStub platform = new VoicemailPlatformStub(0, transcriptions);
        platform.start();
        VVMApplication.getSharedPreferences().edit()
                .putString("platform_url", "http://127.0.0.1:" + platform.getPort()).commit();
        return platform;
    }

    /** Creates MainService, as the host does for the app's startService. */
    public static MainService service() {
        return Robolectric.buildService(MainService.class).create().get();
    }

    public static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Stores a message row and reads it back as the app does. */
    public static Message message(String uid, String sender, String file, String tag, String status) {
        ContentValues v = new ContentValues();
        v.put(DB.Messages.UID, uid);
        v.put(DB.Messages.SENDER, sender);
        v.put(DB.Messages.DEPOSIT_DATE, System.currentTimeMillis());
        v.put(DB.Messages.EXPIRY_DATE, System.currentTimeMillis() + 86400000L);
        v.put(DB.Messages.FILE, file);
        v.put(DB.Messages.TAG, tag);
        v.put(DB.Messages.STATUS, status);
        v.put(DB.Messages.SYNC_STATE, "FULL");
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(DB.Messages.CONTENT_URI, v);
        return stored(Long.parseLong(row.getLastPathSegment()));
    }

    /** The stored message with this key, or null. */
    public static Message stored(long key) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DB.Messages.CONTENT_URI,
                MessageListItem.MESSAGE_QUERY_FIELDS, "_id=?", new String[]{String.valueOf(key)}, null)) {
            return c.moveToFirst() ? Message.fromCursor(c) : null;
        }
    }

    /** Runs the main looper until the condition holds (the service works on its own thread), 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
