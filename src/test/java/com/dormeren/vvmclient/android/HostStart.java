/*
 * Boots the whole app against two local servers reached over http and dumps the visible view tree
 * of the launched activity; it asserts nothing and fails only if a step throws.
 */
package com.dormeren.vvmclient.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import stubs.LicenseServerStub;
import stubs.VoicemailPlatformStub;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric: `mvn -q test -Dtest=HostStart` (see README). Starts the two stand-ins of
 * stubs/ on loopback ports, points the app's settings at them, launches the launcher activity of the manifest, creates
 * the services that the app started, and prints the launched screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take a free port; getPort reads the bound one back after start.
        VoicemailPlatformStub platform = new VoicemailPlatformStub(0, new java.util.HashMap<>());
        LicenseServerStub license = new LicenseServerStub(0);
        platform.start();
        license.start();
        // The finally block stops both servers even when launching or printing throws.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Written and committed before the activity is built, so the app reads these URLs from
            // its first start.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("platform_url", "http://127.0.0.1:" + platform.getPort())
                    .putString("license_server_url", "http://127.0.0.1:" + license.getPort()).commit();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, postCreate, resume and visible.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            createStartedServices(app);
            // Runs tasks the activity and services posted to the main looper before the tree is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Launched " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            platform.stop();
            license.stop();
        }
    }

    private static void createStartedServices(Application app) throws ClassNotFoundException {
        Intent started;
        // Robolectric only records started services; each recorded intent is taken off the queue
        // and its service created and started, and services started meanwhile are picked up by the
        // next check.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are resolved to entry
        // names; framework and generated ids print without a name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // A view with neither id nor text is not printed, but its children still are.
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
