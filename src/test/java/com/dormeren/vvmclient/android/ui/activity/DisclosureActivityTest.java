/*
 * Checks that the disclosure screen accepts its terms only with the checkbox ticked. Without it,
 * an error text shows, nothing starts and the preference stays false. With it, the preference is
 * set, BootStrap starts and the screen finishes.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclosureActivityTest {

    @Test
    public void acceptingTheTermsNeedsTheBoxAndLeadsToBootStrap() {
        DisclosureActivity activity = Robolectric.buildActivity(DisclosureActivity.class).setup().get();

        // A click with the box unticked must change nothing except making the error text visible.
        activity.findViewById(R.id.wizard_validate).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.license_error_textview).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(VVMPreferences.getInstance(activity).getBoolean("is_disclosure_accepted", false));

        ((CheckBox) activity.findViewById(R.id.accept_term_and_condition_check_box)).setChecked(true);
        activity.findViewById(R.id.wizard_validate).performClick();
        // The acceptance is read back through VVMPreferences under the is_disclosure_accepted key,
        // with false as the default.
        assertTrue(VVMPreferences.getInstance(activity).getBoolean("is_disclosure_accepted", false));
        assertEquals(BootStrap.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
