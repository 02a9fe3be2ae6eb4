package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.TestSupport;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.data.db.schema.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stubs.VoicemailPlatformStub;

@RunWith(RobolectricTestRunner.class)
public class NutActivityManagerTest {
    private VoicemailPlatformStub platform;
    private ActivityController<NutActivityManager> controller;
    private NutActivityManager nut;

    @Before
    public void startAsBootStrapDoesForANewSubscriber() throws Exception {
        platform = TestSupport.platform(new HashMap<>());
        TestSupport.service();
        SubscribingStatus.get().setCurrentStatus(SubscribingStatus.ProvisioningStatus.NEW);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NutActivityManager.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        controller = Robolectric.buildActivity(NutActivityManager.class, intent).setup();
        nut = controller.get();
    }

    @After
    public void stop() {
        platform.stop();
    }

    @Test
    public void newSubscriberSetsPinAndGreetingThenGoesOnToNavigation() throws Exception {
        assertEquals(0, page());
        click(R.id.wizard_validate);
        assertEquals(1, page());
        assertEquals(nut.getString(R.string.nut_pin_title), text(R.id.title_text));

        pin("1234", "1235");
        assertEquals(nut.getString(R.string.pin_code_error_mismatch), text(R.id.pin_code_error));
        pin("12", "12");
        assertEquals(nut.getString(R.string.pin_code_error_length, 4, 8), text(R.id.pin_code_error));
        pin("12a4", "12a4");
        assertEquals(nut.getString(R.string.pin_code_error_digits), text(R.id.pin_code_error));
        assertEquals(1, page());
        assertNull(platform.getPin());

        pin("2468", "2468");
        TestSupport.await(() -> page() == 2);
        assertEquals("2468", platform.getPin());
        assertEquals(nut.getString(R.string.nut_greeting_title), text(R.id.title_text));

        click(R.id.greeting_setup_custom);
        assertEquals(106, shadowOf(nut).getLastRequestedPermission().requestCode);
        click(R.id.greeting_setup_standard);
        click(R.id.wizard_validate);
        assertEquals(103, shadowOf(nut).getLastRequestedPermission().requestCode);
        assertFalse(nut.isFinishing());
        TestSupport.await(() -> "STANDARD_GREETING".equals(platform.getGreetingType()));
        try (Cursor c = nut.getContentResolver().query(DB.Greetings.CONTENT_URI, null,
                DB.Greetings.STATE + "='ACTIVE'", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("STANDARD_GREETING", c.getString(c.getColumnIndexOrThrow(DB.Greetings.TYPE)));
        }

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        TestSupport.grant(storage);
        nut.onRequestPermissionsResult(103, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(NavigationActivityManager.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        assertTrue(nut.isFinishing());
        assertFalse(Application.appFreshInstall());
        TestSupport.await(platform::isTutorialClosed);
    }

    // The platform's PIN rule is the page's own, so a refusal comes from a platform that cannot be reached.
    @Test
    public void failedPinKeepsThePinPageAndServiceErrorsToastOnlyWhileResumed() throws Exception {
        platform.stop();
        click(R.id.wizard_validate);
        pin("2468", "2468");
        TestSupport.await(() -> nut.findViewById(R.id.pin_code_error).getVisibility() == View.VISIBLE);
        assertEquals(nut.getString(R.string.pin_code_error_change), text(R.id.pin_code_error));
        assertEquals(1, page());
        assertTrue(nut.findViewById(R.id.wizard_validate).isEnabled());
        assertEquals(nut.getString(R.string.service_error_platform_unreachable), ShadowToast.getTextOfLatestToast());

        controller.pause();
        ShadowToast.reset();
        pin("2468", "2468");
        TestSupport.await(() -> nut.findViewById(R.id.wizard_validate).isEnabled());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void firstPageShowsItsTitleAndHeaderAndOnceValidatedIsPassedOver() {
        assertEquals(nut.getString(R.string.nut_welcome_title), text(R.id.title_text));
        assertEquals(nut.getString(R.string.nut_header_url),
                shadowOf((WebView) nut.findViewById(R.id.wizard_header)).getLastLoadedUrl());
        assertEquals(nut.getString(R.string.nut_button_next), text(R.id.wizard_validate));
        click(R.id.wizard_validate);
        nut = Robolectric.buildActivity(NutActivityManager.class).setup().get();
        assertEquals(1, page());
        assertEquals(nut.getString(R.string.nut_pin_title), text(R.id.title_text));
    }

    @Test
    public void skipStopsAtTheSkipStopperAndCancelFinishes() throws Exception {
        click(R.id.wizard_skip);
        controller.recreate(); // turning the phone keeps the page
        nut = controller.get();
        assertEquals(1, page());
        assertEquals(nut.getString(R.string.nut_pin_title), text(R.id.title_text));
        pin("2468", "2468");
        TestSupport.await(() -> page() == 2);
        assertFalse(nut.isFinishing());
        click(R.id.wizard_cancel);
        assertTrue(nut.isFinishing());
    }

    private int page() {
        return ((ViewPager) nut.findViewById(R.id.viewPagerrr)).getCurrentItem();
    }

    private void click(int id) {
        nut.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) nut.findViewById(id)).getText().toString();
    }

    private void pin(String pin, String confirm) {
        ((EditText) nut.findViewById(R.id.pin_code_new)).setText(pin);
        ((EditText) nut.findViewById(R.id.pin_code_confirm)).setText(confirm);
        click(R.id.wizard_validate);
    }
}
