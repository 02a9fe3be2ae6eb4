package com.dormeren.vvmclient.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ToggleButton;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.Serializable;

/**
 * Main screen: a title bar over the tabs. Screens opened from it (message, greeting) are pushed
 * over the tabs on the back stack; the tab under them is detached until Back pops them. One
 * message screen is shown at a time: a new message replaces the shown one.
 */
public class NavigationActivityManager extends FragmentActivity {
    private static final String TAG = Logger.getTagForClass(NavigationActivityManager.class);

    private static final String TAB_GREETINGS = "greetings";

    private static final String MESSAGE = "message";

    /**
     * Set while a MessageDetailFragment exists
     */
    public static boolean mShowingMessageDetailFragment;

    public FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_layout);

        final ToggleButton speakerphone = findViewById(R.id.vvm_title_bar_volume_button);
        speakerphone.setChecked(VVMApplication.getConfiguration().getSpeakerPhoneStatus());
        speakerphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VVMApplication.getConfiguration().setSpeakerPhoneStatus(speakerphone.isChecked());
                VVMApplication.setSpeakerphone(NavigationActivityManager.this, MediaController.getInstance());
            }
        });

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.navigation_tab_content);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_GREETINGS).setIndicator(getString(R.string.navigation_tab_greetings)),
                GreetingFragment.class, null);

        // A recreated activity gets its pushed fragments back from the fragment manager. The tab
        // host adds its tab once attached, so the message is pushed after that.
        if (savedInstanceState == null)
            mTabHost.post(() -> showMessage(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showMessage(intent);
    }

    /**
     * Shows the greeting screen for a greeting, on the back stack
     */
    public void launchStdGreetingFragment(Greeting greeting, String tabTag) {
        Bundle args = new Bundle();
        args.putBoolean(NutActivityManager.EXTRA_WIZARD_MODE, false);
        args.putSerializable("GREETING_OBJ", greeting);
        Fragment fragment = new GreetingSetupFragment();
        fragment.setArguments(args);
        push(fragment, tabTag);
    }

    /**
     * Shows the message of the intent's "MESSAGE_OBJ" extra, if any, on the back stack
     */
    private void showMessage(Intent intent) {
        Serializable message = intent.getSerializableExtra("MESSAGE_OBJ");
        if (message != null) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|Opening message details");
            Bundle args = new Bundle();
            args.putSerializable("MESSAGE_OBJ", message);
            Fragment fragment = new MessageDetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().popBackStackImmediate(MESSAGE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            push(fragment, MESSAGE);
        }
    }

    private void push(Fragment fragment, String name) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(R.id.navigation_fragment_container, fragment);
        Fragment tab = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (tab != null && !tab.isDetached())
            transaction.detach(tab);
        transaction.addToBackStack(name).commit();
    }
}
