/*
 * Drives the BootStrap start-up activity under Robolectric through its permission chain,
 * activation SMS, licence check, status SMS and start-up dialogs, asserting which activity or
 * dialog each situation leads to. Each test starts a local licence server and writes its URL to
 * shared preferences before BootStrap runs. Helpers answer permission requests the way the
 * platform does, deliver a status SMS as a broadcast, and idle the main looper after each step so
 * posted work has run before the asserts. Started activities are read from the application's
 * shadow, and started() empties that queue so each check sees only what came after the previous
 * one.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.dormeren.common.android.tools.HTTPLicenseManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.TestSupport;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubs.LicenseServerStub;

@RunWith(RobolectricTestRunner.class)
public class BootStrapTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE, SMS = Manifest.permission.READ_SMS,
            STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String NAV = NavigationActivityManager.class.getName();
    /**
     * These are the values of PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED. answer()
     * tests for GRANTED by reference, so callers must pass these arrays and not equal copies.
     */
    private static final int[] GRANTED = {0}, DENIED = {-1};
    private final Application app = RuntimeEnvironment.getApplication();
    private LicenseServerStub license;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort() then reports for the URL.
        license = new LicenseServerStub(0);
        license.start();
        // commit() writes synchronously, so the URL is in place before BootStrap reads it.
        VVMApplication.getSharedPreferences().edit()
                .putString("license_server_url", "http://127.0.0.1:" + license.getPort()).commit();
        // Storage counts as present unless a test removes it, so the storage check fails only
        // where a test asks for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits for any licence request still running, so the server is not stopped beneath it.
        licenceAnswered();
        license.stop();
    }

    @Test
    public void permissionChainEndsInTheApplicationAndARefusalShowsTheAppsDialog() {
        BootStrap b = start(new Intent());
        // an interrupted request answers with no result: not a grant, the app's dialog shows
        shadowOf(b).internalCallDispatchActivityResult("@android:requestPermissions:", 101, Activity.RESULT_CANCELED, null);
        // The app's own dialog offers the system settings on its positive button.
        assertEquals(app.getString(R.string.permission_dialog_settings), dialog().getButton(BUTTON_POSITIVE).getText());
        // The chain asks for one permission at a time: phone state under 101, SMS under 104 and
        // storage under 103.
        answer(b, 101, PHONE, GRANTED);
        // With a rationale to show, refusing SMS brings up a dialog whose positive button asks
        // again under the same code 104.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SMS, true);
        answer(b, 104, SMS, DENIED);
        click(BUTTON_POSITIVE);
        answer(b, 104, SMS, GRANTED);
        answer(b, 103, STORAGE, GRANTED);
        // Once the last permission is granted, BootStrap starts the activation SMS screen.
        assertEquals(NUTSmsActivity.class.getName(), cls(started()));

        // With phone state refused and no rationale, the refusal ends in the settings dialog, and
        // its negative button closes BootStrap.
        shadowOf(app).denyPermissions(PHONE);
        b = start(new Intent());
        answer(b, 101, PHONE, DENIED);
        assertEquals(app.getString(R.string.permission_dialog_settings), dialog().getButton(BUTTON_POSITIVE).getText());
        click(BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void firstStartSendsTheActivationSmsAndTheLicenceIsRefused() throws Exception {
        BootStrap b = startGranted(new Intent());
        // BootStrap starts the SMS screen for a result under REQUEST_ACTIVATION_SMS.
        var sms = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(BootStrap.REQUEST_ACTIVATION_SMS, sms.requestCode);
        // Creating the screen with the same intent is enough for it to send the text to the
        // activation number and finish with RESULT_OK.
        NUTSmsActivity nut = Robolectric.buildActivity(NUTSmsActivity.class, sms.intent).create().get();
        var sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(nut.getString(R.string.activation_sms_number), sent.getDestinationAddress());
        assertEquals(nut.getString(R.string.activation_sms_text), sent.getText());
        assertTrue(nut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nut).getResultCode());
        // Handing that result back keeps BootStrap open and sets off the licence request to the
        // local server.
        shadowOf(b).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertFalse(b.isFinishing());

        licenceAnswered();
        // After its thread ends, the licence manager has logged exactly one line, the refusal, and
        // registration is still flagged as needed.
        assertEquals(List.of("VVMC2.1|Licence refused"), ShadowLog.getLogsForTag("HTTPLicenseManager").stream()
                .map(l -> l.msg).collect(Collectors.toList()));
        assertTrue(VVMPreferences.getInstance(b).isNeedRegistration());
    }

    @Test
    public void statusSmsLeadsThePollerOn() {
        VVMApplication.synchronizeStoredVersionCode();
        BootStrap b = startGranted(new Intent());
        // A progress dialog waits for the status SMS.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        // Status R moves the provisioning status to READY. One second of looper time then lets
        // BootStrap open the navigation screen and finish.
        sms("R");
        assertEquals(SubscribingStatus.ProvisioningStatus.READY, SubscribingStatus.get().getCurrentStatus());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(NAV, cls(started()));
        assertTrue(b.isFinishing());

        // Status N leads to the NUT activity manager, and status B leads to the blocked dialog.
        sms("N");
        startGranted(new Intent());
        assertEquals(NutActivityManager.class.getName(), cls(started()));
        sms("B");
        startGranted(new Intent());
        assertEquals(app.getString(R.string.diag_blocked_title), title());

        // The subscriber id at status time differs from the one at the next start, and after 31
        // seconds of looper time the SIM-changed dialog appears.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId("1");
        sms("R");
        shadowOf(tm).setSubscriberId("2");
        startGranted(new Intent());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.diag_sim_changed_title), title());
        // Drains the queue so that the next started() sees only what the positive button opens:
        // offline mode and the navigation screen.
        started();
        click(BUTTON_POSITIVE);
        assertTrue(VVMApplication.isOfflineMode());
        assertEquals(NAV, cls(started()));
    }

    @Test
    public void startUpChecksShowTheirDialogsWhoseButtonsGoOnOrQuit() {
        VVMApplication.synchronizeStoredVersionCode();
        // A connected mobile network marked as roaming, with data roaming allowed in settings,
        // brings up the roaming dialog.
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        net.setRoaming(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(net);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        BootStrap b = startGranted(new Intent());
        assertEquals(app.getString(R.string.diag_network_roaming_customer_title), title());
        // Going on from that dialog leads to the progress dialog and the normal status wait, with
        // BootStrap still open.
        click(BUTTON_POSITIVE);
        assertTrue(dialog() instanceof ProgressDialog);
        assertFalse(b.isFinishing());
        sms("R");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(NAV, cls(started()));

        // With roaming off and storage removed, the storage dialog shows and nothing starts in the
        // next two seconds. Its negative button then finishes BootStrap.
        net.setRoaming(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        b = startGranted(new Intent());
        assertEquals(app.getString(R.string.diag_storage_absent_title), title());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(started());
        click(BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void consultationStartOpensTheNewestUnreadMessage() {
        VVMApplication.synchronizeStoredVersionCode();
        sms("R");
        startGranted(new Intent().putExtra("activity", "consultation")); // nothing unread: the lists alone
        assertEquals(NAV, cls(started()));
        // The messages are made a minute of looper time apart, so the second one is the newest
        // unread; the third is read and so is passed over.
        TestSupport.message("1", "111", null, null, "UNREAD");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        Message newest = TestSupport.message("2", "222", null, null, "UNREAD");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestSupport.message("3", "333", null, null, "READ");
        startGranted(new Intent().putExtra("activity", "consultation"));
        Intent open = started();
        assertEquals(NAV, cls(open));
        // The consultation start hands that message to the navigation screen under MESSAGE_OBJ.
        assertEquals(newest.getKey(), ((Message) open.getSerializableExtra("MESSAGE_OBJ")).getKey());
    }

    private BootStrap startGranted(Intent intent) {
        // Grants all three permissions before building, so the permission chain does not hold up
        // the start.
        TestSupport.grant(PHONE, SMS, STORAGE);
        return start(intent);
    }

    private static BootStrap start(Intent intent) {
        // setup() runs create, start and resume, and the idle then runs whatever those steps
        // posted to the main looper.
        BootStrap b = Robolectric.buildActivity(BootStrap.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return b;
    }

    /** Checks the chain's request, then answers it as the system does. */
    private void answer(BootStrap b, int code, String permission, int[] result) {
        // Fails unless the last request carried this code and only this permission.
        var asked = shadowOf(b).getLastRequestedPermission();
        assertEquals(code, asked.requestCode);
        assertEquals(List.of(permission), List.of(asked.requestedPermissions));
        // Also grants in the package manager, so later checks of the permission see the same
        // answer as the result.
        if (result == GRANTED) TestSupport.grant(permission);
        // Delivers the answer through the result path the platform uses for permission requests,
        // with the names and results extras it fills in.
        shadowOf(b).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result));
        shadowOf(getMainLooper()).idle();
    }

    /** The platform's status SMS as a GSM SMS-DELIVER PDU (UCS-2 text) in an SMS_RECEIVED broadcast. */
    private void sms(String st) {
        // The status text is encoded as UTF-16BE, two bytes per character. For example,
        // "//VVM:STATUS:st=R;rc=0" has 22 characters and gives 44 bytes.
        byte[] ud = ("//VVM:STATUS:st=" + st + ";rc=0").getBytes(UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The header's last byte is the user-data length, taken from ud.length, so it stays right
        // for any status string.
        pdu.writeBytes(new byte[]{0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) ud.length});
        pdu.writeBytes(ud);
        // The "pdus" and "format" extras are the ones an SMS_RECEIVED broadcast carries, and the
        // idle lets the receiver act before the caller checks.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(getMainLooper()).idle();
    }

    /** The last activity started since the previous call (the shadow pops the latest first). */
    private Intent started() {
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return last;
    }

    private static String cls(Intent i) {
        // Accepts null so that an assert can state nothing was started.
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void licenceAnswered() throws InterruptedException {
        // Joins every live thread that is an HTTPLicenseManager, so the licence outcome is settled
        // before assertions or server shutdown.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof HTTPLicenseManager) t.join();
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog the shadow recorded, which may already be dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void click(int button) {
        // Clicks and then idles, so whatever the button posts has run before the next check.
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
