/*
 * Opens NavigationActivityManager on one voicemail message and drives its detail screen: playback
 * and read status, transcription, call-back, SMS and mail intents, tag changes, deletion,
 * proximity dimming and the speakerphone toggle. Each message gets an empty audio file whose
 * duration the shadow media player is told up front, and is stored through TestSupport. open()
 * keeps the activity controller in a field so a test can walk the lifecycle, and idles the main
 * looper so posted work has run. Tests that reach the platform start it with their transcription
 * answers and stop it in a finally block.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.TestSupport;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.DateTimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import stubs.VoicemailPlatformStub;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailFragmentTest {
    /**
     * Used as the sender of every message and returned as the number in the contacts provider's
     * lookup row.
     */
    private static final String NUMBER = "0612345678";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.service();
        MediaController.getInstance().stop(); // the app's one player outlives each test's screens
    }

    private Message message(String uid, String tag, String status) throws Exception {
        File f = new File(app.getFilesDir(), uid + ".amr");
        // An empty file is enough, because the media player shadow takes the 5000 ms duration and
        // zero preparation delay from the info registered for this URI.
        new FileOutputStream(f).close();
        Uri uri = Uri.fromFile(f);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return TestSupport.message(uid, NUMBER, uri.toString(), tag, status);
    }

    /**
     * Holds the controller of the latest open(), so tests that open twice drive only the last
     * screen.
     */
    private ActivityController<NavigationActivityManager> controller;

    private NavigationActivityManager open(Message m) {
        Intent i = new Intent(app, NavigationActivityManager.class).putExtra("MESSAGE_OBJ", m);
        // setup() brings the activity to resumed, and the idle then runs posted work such as
        // fragment transactions.
        controller = Robolectric.buildActivity(NavigationActivityManager.class, i).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static String text(NavigationActivityManager a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSenderAndDateAndPlayingMarksRead() throws Exception {
        Message m = message("u1", null, "UNREAD");
        NavigationActivityManager a = open(m);
        // With no contact for the number, the number itself stands as the name.
        assertEquals(NUMBER, text(a, R.id.msg_detail_name));
        assertEquals(DateTimeUtils.formatRelativeDate(a, m.getDepositDate()), text(a, R.id.msg_detail_time));

        a.findViewById(R.id.media_bar_play_btn).performClick();
        // Starting playback alone marks the stored message read.
        assertEquals(Message.Status.READ, TestSupport.stored(m.getKey()).getStatus());

        // one call-state listener, kept over pause and resume, gone with the screen
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        PhoneStateListener listener = shadowOf(tm).getListener();
        controller.pause().resume();
        assertSame(listener, shadowOf(tm).getListener());
        controller.pause().stop().destroy();
        // Destroying the screen unregisters the listener, so no call events remain subscribed.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
    }

    @Test
    public void transcriptionIsStoredAndShownOrFailsBackToOrderable() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The platform knows a transcription only for u1.
        VoicemailPlatformStub platform = TestSupport.platform(Collections.singletonMap("u1", "Call me back"));
        try {
            Message m = message("u1", null, "READ");
            NavigationActivityManager a = open(m);
            a.findViewById(R.id.msg_detail_v2t).performClick();
            TestSupport.await(() -> "Call me back".equals(text(a, R.id.msg_v2t_text)));
            // The transcription is written to the stored message as well as shown.
            assertEquals("Call me back", TestSupport.stored(m.getKey()).getText());

            Message unknown = message("u2", null, "READ");
            NavigationActivityManager b = open(unknown);
            b.findViewById(R.id.msg_detail_v2t).performClick();
            // While the request is open, the stored flag is 1 and the button is disabled.
            assertEquals(1, TestSupport.stored(unknown.getKey()).isV2TRequesting());
            assertFalse(b.findViewById(R.id.msg_detail_v2t).isEnabled());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // With no transcription for u2, the request ends with one notification, clears the
            // flag and enables the button again, and the latest toast is the requesting text.
            TestSupport.await(() -> shadowOf(nm).size() == 1);
            assertEquals(0, TestSupport.stored(unknown.getKey()).isV2TRequesting());
            assertTrue(b.findViewById(R.id.msg_detail_v2t).isEnabled());
            assertEquals(app.getString(R.string.messagedetail_transcription_requesting_toast), ShadowToast.getTextOfLatestToast());
        } finally {
            platform.stop();
        }
    }

    @Test
    public void callBackSmsAndMailStartTheirIntents() throws Exception {
        TestSupport.grant(Manifest.permission.READ_CONTACTS);
        Message m = message("u1", null, "UNREAD");
        NavigationActivityManager a = open(m);

        a.findViewById(R.id.msg_detail_callback).performClick();
        // The dial and SMS intents carry the sender number as the scheme-specific part of their
        // data.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(NUMBER, dial.getData().getSchemeSpecificPart());
        a.findViewById(R.id.msg_detail_sms).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(NUMBER, sms.getData().getSchemeSpecificPart());

        a.findViewById(R.id.msg_detail_mail).performClick();
        // Mail goes through an intent that wraps the actual send intent under EXTRA_INTENT, with
        // the audio file attached as EXTRA_STREAM.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(m.getFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The phone's contacts: every number is Alice's, who has an e-mail address and no photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, and addRow throws unless the row has one
            // value per column. So the phone lookup must ask for five columns and the e-mail query
            // for one.
            MatrixCursor c = new MatrixCursor(projection);
            // Every phone lookup gets the same row, whatever the number; paths other than these
            // two get an empty cursor.
            if (uri.getPath().startsWith("/phone_lookup"))
                c.addRow(new Object[]{7L, "Alice", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, NUMBER});
            else if (uri.getPath().startsWith("/data/emails"))
                c.addRow(new Object[]{"alice@example.org"});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void hiddenSenderGivesNoNumberAndAContactWithoutPhotoIsMailedWithoutAudio() throws Exception {
        TestSupport.grant(Manifest.permission.READ_CONTACTS);
        // Using the operator's anonymous-sender text as the number leaves the dial intent with no
        // data and the SMS intent with an empty address.
        NavigationActivityManager a = open(TestSupport.message("u1", app.getString(R.string.operator_anonymous_sender), "", null, "READ"));
        a.findViewById(R.id.msg_detail_callback).performClick();
        assertNull(shadowOf(app).getNextStartedActivity().getData());
        a.findViewById(R.id.msg_detail_sms).performClick();
        assertEquals("", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());

        // Registering the provider under the contacts authority makes the next screen resolve the
        // sender to the contact's name.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        a = open(TestSupport.message("u2", NUMBER, "", null, "READ"));
        assertEquals("Alice", text(a, R.id.msg_detail_name));
        a.findViewById(R.id.msg_detail_mail).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alice@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With an empty file path, only the contact's address is set and no stream is attached.
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aNewMessageReplacesTheShownOneOverTheDetachedTab() throws Exception {
        NavigationActivityManager a = open(message("u1", null, "READ"));
        Message second = message("u2", null, "READ");
        // A new intent with a second message replaces the shown detail fragment. The back stack
        // then holds one entry and the greetings fragment is not resumed; pressing back resumes it
        // again.
        controller.newIntent(new Intent(app, NavigationActivityManager.class).putExtra("MESSAGE_OBJ", second));
        shadowOf(getMainLooper()).idle();
        FragmentManager fm = a.getSupportFragmentManager();
        assertEquals(1, fm.getBackStackEntryCount());
        Fragment shown = fm.findFragmentById(R.id.navigation_fragment_container);
        assertEquals(second.getKey(), ((Message) shown.getArguments().getSerializable("MESSAGE_OBJ")).getKey());
        assertFalse(fm.findFragmentByTag("greetings").isResumed());
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(fm.findFragmentByTag("greetings").isResumed());
    }

    private String option(String tag, int button) throws Exception {
        // Opens a message with the given starting tag, clicks one option in the dialog, checks
        // that the dialog closed and returns the tag as stored.
        Message m = message("u-" + tag, tag, "READ");
        NavigationActivityManager a = open(m);
        a.findViewById(R.id.media_bar_options_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return TestSupport.stored(m.getKey()).getTag();
    }

    @Test
    public void moreOptionsAndTrashButtonChangeTheTag() throws Exception {
        // The favourites option toggles between null and favorites, and move back clears trash to
        // null.
        assertEquals("favorites", option(null, R.id.more_option_fav));
        assertNull(option("favorites", R.id.more_option_fav));
        assertNull(option("trash", R.id.more_option_moveback));

        Message m = message("u1", null, "READ");
        // Outside trash, the library button moves the message to trash.
        open(m).findViewById(R.id.media_bar_library_btn).performClick();
        assertEquals("trash", TestSupport.stored(m.getKey()).getTag());
    }

    @Test
    public void deleteFromTrashRemovesRowAndFileAndClosesTheScreen() throws Exception {
        Message m = message("u1", "trash", "READ");
        NavigationActivityManager a = open(m);
        // Inside trash, the same button deletes the row and the audio file and removes the detail
        // fragment.
        a.findViewById(R.id.media_bar_library_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(TestSupport.stored(m.getKey()));
        assertFalse(new File(Uri.parse(m.getFile()).getPath()).exists());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment_container));
    }

    @Test
    public void nearReadingWhilePlayingDimsAndPlaysOnThroughPauseAndFarRestoresSavedBrightness() throws Exception {
        // The saved brightness is 102 of 255, so the far event later restores 102 / 255, about
        // 0.4, to the window.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(proximity);
        NavigationActivityManager a = open(message("u1", null, "READ"));
        a.findViewById(R.id.media_bar_play_btn).performClick();

        // A distance of 0 counts as near, so while the message plays the window brightness is
        // forced off.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, a.getWindow().getAttributes().screenBrightness, 0.001f);
        controller.pause(); // at the ear the message plays on
        assertEquals(MediaController.State.PLAYING, MediaController.getInstance().getState());
        // A distance of 5 counts as far here and ends the dimming.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(102 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void speakerphoneToggleStoresAndAppliesTheStatus() throws Exception {
        NavigationActivityManager a = open(message("u1", null, "READ"));
        // One click turns the speakerphone status on, both in the stored configuration and in
        // AudioManager.
        a.findViewById(R.id.vvm_title_bar_volume_button).performClick();
        assertTrue(VVMApplication.getConfiguration().getSpeakerPhoneStatus());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }
}
