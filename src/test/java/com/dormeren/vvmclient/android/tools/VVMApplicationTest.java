/*
 * Robolectric tests of VVMApplication's network and storage status codes, the stored version code
 * in Application, MessageDataProvider's newest-unread lookup and Message's serialisation round
 * trip. Each test gets a fresh Robolectric application, so the database and preferences start
 * empty.
 */
package com.dormeren.vvmclient.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.TestSupport;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VVMApplicationTest {
    private final Context context = VVMApplication.getContext();

    private void network(int type, boolean connected, boolean roaming) {
        // The last two flags are availability and connection; connected set false gives a network
        // that is present but not connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected);
        info.setRoaming(roaming);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private void depositedAt(Message m, long date) {
        ContentValues v = new ContentValues();
        v.put(DB.Messages.DEPOSIT_DATE, date);
        // Overwrites the deposit date so tests control ordering; the key is matched as text.
        context.getContentResolver().update(DB.Messages.CONTENT_URI, v, "_id=?", new String[]{"" + m.getKey()});
    }

    @Test
    public void networkAndStorageChecks() {
        network(ConnectivityManager.TYPE_MOBILE, true, false);
        // Mobile, connected and not roaming gives 0.
        assertEquals(0, VVMApplication.checkNetworkStatus());
        network(ConnectivityManager.TYPE_MOBILE, true, true);
        // Roaming before the data roaming setting is enabled gives -1; after it is set to 1 the
        // same network gives -2.
        assertEquals(-1, VVMApplication.checkNetworkStatus());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        assertEquals(-2, VVMApplication.checkNetworkStatus());
        // The roaming setting stays 1 from here on; a disconnected network and no active network
        // both give -3.
        network(ConnectivityManager.TYPE_MOBILE, false, false);
        assertEquals(-3, VVMApplication.checkNetworkStatus());
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(-3, VVMApplication.checkNetworkStatus());
        network(ConnectivityManager.TYPE_WIFI, true, false);
        // Wi-Fi with no stored messages gives -5; one stored message turns it into -4.
        assertEquals(-5, VVMApplication.checkNetworkStatus());
        TestSupport.message("n1", "361", "", null, "READ");
        assertEquals(-4, VVMApplication.checkNetworkStatus());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted external storage gives 3.
        assertEquals(3, VVMApplication.checkStorage());
    }

    @Test
    public void versionCodeTellsFreshInstallAndUpdate() {
        // Before any stored version code the app counts as freshly installed; synchronising stores
        // the current code and clears both flags.
        assertTrue(Application.appFreshInstall());
        assertFalse(Application.appUpdated());
        Application.synchronizeStoredVersionCode();
        assertFalse(Application.appFreshInstall());
        assertFalse(Application.appUpdated());
        // Storing 0 as the version code makes it differ from the running one, which reads as an
        // update, not a fresh install.
        VVMApplication.getSharedPreferences().edit().putInt("stored_version_code", 0).commit();
        assertFalse(Application.appFreshInstall());
        assertTrue(Application.appUpdated());
    }

    @Test
    public void onlyNewMessageIsTheNewestUnread() {
        assertNull(MessageDataProvider.getInstance(context).getOnlyNewMessageObj());
        depositedAt(TestSupport.message("o1", "371", "", null, "UNREAD"), 1000);
        depositedAt(TestSupport.message("o2", "372", "", null, "UNREAD"), 3000);
        depositedAt(TestSupport.message("o3", "373", "", null, "READ"), 5000);
        depositedAt(TestSupport.message("o4", "374", "", null, "UNREAD"), 2000);
        // Dates 1000, 3000 and 2000 are unread and 5000 is read, so the newest unread is o2 at
        // 3000; o3 is newer but excluded.
        assertEquals("o2", MessageDataProvider.getInstance(context).getOnlyNewMessageObj().getMessageUId());
    }

    @Test
    public void messageSurvivesSerialisationAndWritesItsChanges() throws Exception {
        Message m = TestSupport.message("x1", "381", "file:///sdcard/x1.amr", null, "UNREAD");
        // The tag is changed only in memory before serialising, so finding it in storage shows the
        // copy kept that pending change.
        m.setTag("favorites");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(m);
        Message copy = (Message) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The test expects the copy, after this call, to write the serialised file, sender and tag
        // along with the later status change.
        copy.updateContentValues();
        assertEquals("file:///sdcard/x1.amr", copy.getFile());
        copy.setStatus(Message.Status.READ);
        copy.updateInStorage();
        Message stored = TestSupport.stored(m.getKey());
        assertEquals("favorites", stored.getTag());
        assertEquals(Message.Status.READ, stored.getStatus());
        assertEquals("381", stored.getSender());
    }
}
