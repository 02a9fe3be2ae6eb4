/*
 * Runs the navigation screen against a VoicemailPlatformStub and checks the greetings list: it
 * shows one row for the active greeting, opens the setup fragment for it, and after a commit the
 * platform holds the chosen greeting and the list reflects it. Greetings are set through
 * GreetingDataprovider, and pausing and resuming the activity makes the list reload. The platform
 * is stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.TestSupport;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubs.VoicemailPlatformStub;

@RunWith(RobolectricTestRunner.class)
public class GreetingFragmentTest {

    private static String row(ListView list, int i) {
        // Builds a fresh row view from the adapter, with no view to recycle, and reads its type
        // label.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.greeting_item_type)).getText().toString();
    }

    private static void tap(ListView list, int i) {
        // Clicks the row at position i, also passing i as its id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void listShowsTheActiveGreetingWhichOpensAndCommitsToThePlatform() throws Exception {
        TestSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TestSupport.service();
        VoicemailPlatformStub platform = TestSupport.platform(Collections.emptyMap());
        try {
            ActivityController<NavigationActivityManager> controller = Robolectric.buildActivity(NavigationActivityManager.class).setup();
            NavigationActivityManager activity = controller.get();
            ListView list = activity.findViewById(R.id.greetings_list);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(activity.getString(R.string.greeting_setup_standard), row(list, 0));
            // Tapping the standard greeting pushes nothing onto the back stack.
            tap(list, 0);
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

            // a personal greeting recorded earlier, the name greeting active
            File custom = new File(activity.getFilesDir(), "custom.3gp");
            // Three bytes, which the platform later reports as the size of the uploaded greeting.
            Files.write(custom.toPath(), new byte[]{1, 2, 3});
            GreetingDataprovider greetings = GreetingDataprovider.getInstance(activity);
            greetings.setActiveGreeting(new Greeting(Greeting.Type.CUSTOM_GREETING, Greeting.State.ACTIVE, custom.getPath()));
            // Activating the name greeting after the custom one leaves only the name greeting
            // active. Pause and resume then make the list reload.
            greetings.setActiveGreeting(new Greeting(Greeting.Type.NAME_GREETING, Greeting.State.ACTIVE, "name.3gp"));
            controller.pause().resume();
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(activity.getString(R.string.greeting_setup_name), row(list, 0));

            tap(list, 0);
            shadowOf(activity.getMainLooper()).idle();
            GreetingSetupFragment setup = (GreetingSetupFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_fragment_container);
            assertEquals(Greeting.Type.NAME_GREETING, setup.getGreetingType());
            // Choosing custom and committing closes the setup screen and sends the custom file to
            // the platform.
            setup.getView().findViewById(R.id.greeting_setup_custom).performClick();
            setup.getView().findViewById(R.id.greeting_setup_commit).performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
            // Polls until the platform reports the custom type, because the upload is not finished
            // when the click returns.
            TestSupport.await(() -> "CUSTOM_GREETING".equals(platform.getGreetingType()));
            assertEquals(3, platform.getGreetingSize());
            // The provider still maps the custom type to the same file path.
            assertEquals(custom.getPath(), greetings.getGreetingFile(Greeting.Type.CUSTOM_GREETING));
            // the refreshed list reads storage: only the committed greeting is active
            TestSupport.await(() -> activity.getString(R.string.greeting_setup_custom).equals(row(list, 0)));
            assertEquals(1, list.getAdapter().getCount());
            VVMApplication.setIService(null); // the list closes with the service gone
            controller.pause().stop().destroy();
        } finally {
            platform.stop();
        }
    }
}
