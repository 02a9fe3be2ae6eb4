package com.dormeren.vvmclient.android.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.common.android.ui.toolkit.wizard.WizardSetupLoader;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.NonSwipeableViewPager;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Main Fragment Activity for Application setup
 * 
 */
public class NutActivityManager extends FragmentActivity {
    static final String TAG = Logger.getTagForClass(NutActivityManager.class);

    /**
     * Wizard mode intra-application
     */
    public static final String EXTRA_WIZARD_MODE = WizardPage.class.getName()
            + ".extras.wizard_mode";

    /**
     * Counters preference base name
     */
    static final String COUNTERS_PREFERENCES = NutActivityManager.class.getName()
            + ".counters";

    /**
     * Wizard page factory
     */
    private static final PageFactory mFactory = new PageFactory() {
        @Override
        public WizardPage buildPage(WizardPage.PageType type, XmlResourceParser parser) {
            return new NUTPage(type, parser);
        }
    };

    private NonSwipeableViewPager viewPager = null;

    private PagerAdapter mPagerAdapter;

    List<Fragment> fragmentsList;

    /**
     * Wizard pages
     */
    private ArrayList<WizardPage> mPages;

    /**
     * Controls instances
     */
    private static Button mValidateButton;
    private Button mCancelButton, mSkipButton;

    /**
     * current Page
     */
    WizardPage currentWizardPage;

    protected WebView mHeader;

    int currentContentURI;

    private ErrorHandler mErrorHandler;

    /**
     * Holds the one service call to run once mHandler gets MSG_SERVICE_STARTED. Only one request is
     * kept: a later request overwrites an earlier one. The value is not reset after it runs.
     */
    private int mServiceRequestType = 0;

    private final int SERVICE_REQUEST_REGISTER = 1;

    private final int SERVICE_REQUEST_UNREGISTER = 2;

    private final int SERVICE_REQUEST_CLOSE = 3;

    /**
     * Current Greeting setUp tag
     */
    private String mGreetingSetupFragmentContent = "com.dormeren.vvmclient.android.ui.activity.GreetingSetupFragment";

    /**
     * PIN code Page CUSTOM TAG constant
     */
    private String mPinCodeSetupFragmentContent = "com.dormeren.vvmclient.android.ui.activity.PINCodeSetupFragment";

    /**
     * Current Page Position
     */
    private int mCurrentPagePosition = 0;

    /**
     * Handler to manage the bind to the service
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_SERVICE_STARTED is acted on. It runs whichever request mServiceRequestType
            // names against the service from VVMApplication.getIService(). Other codes are ignored.
            switch (msg.what) {
                case VVMApplication.MSG_SERVICE_STARTED:
                    IMainService iService = VVMApplication.getIService();

                    try {
                        switch (mServiceRequestType) {
                            case SERVICE_REQUEST_REGISTER:
                                mErrorHandler.register(iService);
                                break;

                            case SERVICE_REQUEST_UNREGISTER:
                                mErrorHandler.unregister(iService);
                                break;

                            case SERVICE_REQUEST_CLOSE:
                                iService.closeNUT(null);
                                break;
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    private boolean skipping;
    private WizardPage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages' fragments are not restored: listFragments builds them anew, and the pager and
        // the validate handler use those.
        super.onCreate(null);
        // init view pager
        setContentView(R.layout.nut_manager_layout);
        Application.updateNutStatus();
        fragmentsList = new Vector<Fragment>();
        viewPager = findViewById(R.id.viewPagerrr);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Load wizard pages
        mPages = new WizardSetupLoader(getApplicationContext(), R.xml.nut_setup, mFactory).getPages();

        // On Android, index 2 of the stack trace is the frame of the method doing the logging, so
        // the tag carries the caller's line number.
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "NUT|Number of New User Page is :" + mPages.size());

        // This must run before the adapter is built, because the adapter keeps this same list.
        // Fragment i belongs to mPages.get(i).
        listFragments();
        mErrorHandler = new ErrorHandler(this);

        // set adapter to viewPager
        mPagerAdapter = new PagerAdapter(this, fragmentManager, fragmentsList);
        viewPager.setAdapter(mPagerAdapter);
        // init Nut Buttons
        mValidateButton = findViewById(R.id.wizard_validate);
        mCancelButton = findViewById(R.id.wizard_cancel);
        mSkipButton = findViewById(R.id.wizard_skip);
        mHeader = findViewById(R.id.wizard_header);

        // action validate
        mValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is chosen by mCurrentPagePosition, not by the pager's own position, so
                // the two must be kept in step.
                WizardPage page = mPages.get(mCurrentPagePosition);

                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "NUT|Validation button pressed");

                if (page.getType() == WizardPage.PageType.HTML_SCREEN) {

                    Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "NUT|HTML Screen NUT is displayed");

                    page.onValidation();
                    next();

                } else if (page.getContentOfCustomPage().equals(mPinCodeSetupFragmentContent)) {

                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "NUT|PIN Code NUT View is displayed...");

                    // getItem also resets the visibility and text of the three buttons for this
                    // position as a side effect.
                    PINCodeSetupFragment pinCodeSetupFragment = ((PINCodeSetupFragment) mPagerAdapter
                            .getItem(mCurrentPagePosition));
                    // Check PIN code value
                    if (pinCodeSetupFragment.checkPINCode()) {
                        // Unlike the other branches, this one does not call onValidation() or
                        // next(). The wizard only moves past the PIN page through
                        // acknowledgeValidate().
                        pinCodeSetupFragment.commitPINCode();
                    }
                } else if (page.getContentOfCustomPage().equals(mGreetingSetupFragmentContent)) {

                    Logger.i(
                            TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "NUT|Greeting NUT View is displayed...");
                    GreetingSetupFragment greetingSetupFragment = ((GreetingSetupFragment) mPagerAdapter
							.getItem(mCurrentPagePosition));
					// A greeting is committed only when a type was chosen, but the page is
					// validated and the wizard advances either way.
					if (greetingSetupFragment.getGreetingType() != null) { 
						greetingSetupFragment.commitGreeting();
					} 
					page.onValidation();
					next();

                }

            }

        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping always moves forward by at least one page and stops on the first skip
                // stopper, which is then shown. For example, from position 0 with page 2 as the
                // stopper, it ends at 2. On the last page the loop does not run and the current
                // page is relaunched.
                while (!isLast() && !mPages.isEmpty()) {
                    WizardPage page = mPages.get(++mCurrentPagePosition);
                    if (page.isSkipStopper())
                        break;
                }
                launchCurrent(true);

            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // close the activity and release the new user tutorial mode
                finish();
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "NUT|Cancel button pressed");
            }
        });

        // The first page, or the page shown before the activity was recreated, is launched as every
        // later one is: laid out, or passed over when not due
        if (savedInstanceState != null)
            mCurrentPagePosition = savedInstanceState.getInt("currentPagePosition");
        launchCurrent(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("currentContentURI", mPages.get(mCurrentPagePosition).getContentUri());
        savedInstanceState.putInt("currentPagePosition", mCurrentPagePosition);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        currentContentURI = savedInstanceState.getInt("currentContentURI");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh ErrorHandler is built on every resume, replacing the one from onCreate. It is
        // registered at once if the service is available, otherwise once mHandler receives
        // MSG_SERVICE_STARTED, as onPause does for unregistering.
        mErrorHandler = new ErrorHandler(this);
        IMainService iService = VVMApplication.getIService();
        if (iService != null) {
            mErrorHandler.register(iService);
        } else {
            mServiceRequestType = SERVICE_REQUEST_REGISTER;
            VVMApplication.startService(mHandler);
        }
    }

    @Override
    protected void onPause() {
        // Unregisters at once if the service is available. Otherwise the unregister is deferred
        // until mHandler receives MSG_SERVICE_STARTED.
        IMainService iService = VVMApplication.getIService();
        if (iService != null) {
            mErrorHandler.unregister(iService);
        } else {
            mServiceRequestType = SERVICE_REQUEST_UNREGISTER;
            VVMApplication.startService(mHandler);
        }
        super.onPause();
    }

    /**
     * Get last page status
     * 
     * @return last
     */
    public boolean isLast() {
        // An empty list gives size - 1 = -1, so it counts as last.
        boolean last = mPages.size() - 1 <= mCurrentPagePosition;

        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "NUT|This page is the last page :" + last);

        return last;
    }

    /**
     * Launch the appropriate page with respect to skipping status
     * 
     * @param skipping
     *            Status
     */
    public void launchCurrent(boolean skipping) {

        WizardPage page = mPages.get(mCurrentPagePosition);
        // End pages lead out of the wizard to another activity. All other pages are shown in the
        // pager.
        if (page.isEndPage())
            chain(page, skipping);
        else
            launchPage(page);
    }

    /**
     * Launches a new wizard page
     * 
     * @param page
     *            to launch
     */
    public void launchPage(WizardPage page) {

        // A page that should not be shown is passed over by next(). A run of hidden pages is
        // skipped recursively, and at the last page the display is left as it was.
        if (updateContentFragment(page))
            updateContainer(page);

        else {

            next();
        }

    }

    /**
     * Sets up the content fragment for a given page
     * 
     * @param page
     *            Page for which setup is performed
     * @return <code>true</code> if the page should be displayed
     */
    private boolean updateContentFragment(WizardPage page) {

        boolean displayed = false;
        if (page.shallDisplay()) {
            try {

                // A RuntimeException from the pager is swallowed and treated as "not displayed",
                // so the caller moves on to the next page.
                viewPager.setCurrentItem(mCurrentPagePosition);
                displayed = true;
            } catch (RuntimeException e) {
            }
        }

        return displayed;
    }

    protected void updateContainer(WizardPage page) {

        int titleId = page.getTitleId();
        // android.R.id.empty is the marker for "none" in the title, header and button text ids.
        if (android.R.id.empty != titleId) {
            TextView title = findViewById(R.id.title_text);
            if (title != null) {

                title.setText(titleId);

            }
        }

        if (mHeader != null) {
            int headerId = page.getHeaderId();
            if (android.R.id.empty == headerId) {
                mHeader.setVisibility(View.GONE);
            } else {

                // The header id names a string resource that holds the URL to load.
                mHeader.loadUrl(getString(headerId));
                mHeader.setVisibility(View.VISIBLE);
            }
        }

        updateButton(mCancelButton, page.getCancelTextId());
        updateButton(mSkipButton, page.getSkipTextId());
        updateButton(mValidateButton, page.getValidateTextId());
    }

    /**
     * Proceeds to navigate to next pages
     */
    public boolean next() {
        boolean moved = false;

        // Returns false and does nothing on the last page or with no pages.
        if ((!mPages.isEmpty()) && (!isLast())) {

            mCurrentPagePosition++;
            launchCurrent(false);
            moved = true;
        }
        return moved;
    }

    /**
     * Update the status of a given button
     * 
     * @param button
     *            Instance
     * @param textId
     *            Associated text
     */
    private void updateButton(Button button, int textId) {
        if (button != null) {
            if (android.R.id.empty == textId)
                button.setVisibility(View.INVISIBLE);
            else {
                button.setText(textId);
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void chain(WizardPage wizardPage, boolean isSkipping) {


        // Chaining needs storage permission first. While request 103 is outstanding, the target
        // page and skipping flag are kept in the page and skipping fields.
        boolean isStoragePermissionGranted = PermissionUtil.checkStoragePermissions(VVMApplication.getContext());
        if (!isStoragePermissionGranted) {
            page = wizardPage;
            skipping = isSkipping;
            PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
        } else {
            chainTo(wizardPage, isSkipping);
        }
    }

    private void chainTo(WizardPage page, boolean skipping) {

        // With no intent on the end page, nothing happens and the activity stays open.
        Intent chainTo = page.getIntent();
        if (chainTo != null) {
            // Skipping to the end does not complete the wizard: counters are kept, closeNUT is not
            // sent, and the stored version code is not synchronized.
            if (!skipping) {
                onWizardComplete();
            }
            VVMApplication.getContext().startActivity(chainTo);
            finish();
        }
    }

    /**
     * Immediate completion callback
     */
    public void onWizardComplete() {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "NUT|NUT Complete");

        // Clean counters
        VVMApplication.getContext()
                .getSharedPreferences(COUNTERS_PREFERENCES, Context.MODE_PRIVATE).edit().clear()
                .commit();

        try {
            // Any one of below conditions should be satisfied to close the
            // Nut activity
            // 1. allow close nut when pin not set is True.
            // 2. pin is set (server sent pin modified date is greater than 0 )
            // if one of above condition is true then close nut service will be
            // performed else do not close nut action
            if (getResources().getBoolean(R.attr.operator_allow_closenut_when_pincode_not_set)
                    || 0 < VVMApplication.getConfiguration().getPinCodeLastSetDate()) {
                // Close NUT call method
                IMainService iService = VVMApplication.getIService();
                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "NUT|Send Command Close New User Tutoriel");
                if (iService != null) {
                    iService.closeNUT(null);
                } else {
                    mServiceRequestType = SERVICE_REQUEST_CLOSE;
                    VVMApplication.startService(mHandler);
                }

            }
        } catch (RemoteException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "NUT|MainService.closeNUT - RemoteException: " + e.getLocalizedMessage());
        }

        // Prevent NUT display
        Application.synchronizeStoredVersionCode();

    }

    /**
     * Trigger the next NUT page
     * 
     */

    public void acknowledgeValidate() {

        // Validates the current page, which consumes its counters, then advances. Nothing happens
        // past the last page.
        WizardPage page = mPages.get(mCurrentPagePosition);
        Logger.d(
                TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "NUT|Nut Page number " + mCurrentPagePosition + " is valid");
        page.onValidation();
        next();

    }

    /**
     * Change Enable status of Validate button
     * 
     * @param enable
     */
    public static void enableValidate(boolean enable) {
        // The field is static, so this acts on the button of the most recently created activity.
        mValidateButton.setEnabled(enable);
    }

    @SuppressWarnings("null")
    private void listFragments() {
        // Fragments are created in mPages order. HTML and end pages both use NutHtmlFragment, and
        // custom pages get EXTRA_WIZARD_MODE set to true.
        Fragment fragmentAdd = null;
        for (int i = 0; i < mPages.size(); i++) {
            currentWizardPage = mPages.get(i);

            // check page type between html type or custom type
            if (currentWizardPage.getType() == WizardPage.PageType.HTML_SCREEN
                    || currentWizardPage.getType() == WizardPage.PageType.END_SCREEN) {
                // HTML NUT VIEW
                fragmentAdd = new NutHtmlFragment(currentWizardPage);
            } else {
                // add other parameters like extras
                Bundle args = new Bundle();
                // put boolean in this bundle
                args.putBoolean(EXTRA_WIZARD_MODE, true);
                // PIN CODE FRAGMENT
                if (currentWizardPage.getContentOfCustomPage().equals(mPinCodeSetupFragmentContent)) {
                    fragmentAdd = new PINCodeSetupFragment();
                } else if (currentWizardPage.getContentOfCustomPage().equals(
                        mGreetingSetupFragmentContent)) {
                    // GREETING FRAGMENT NUT VIEW
                    fragmentAdd = new GreetingSetupFragment();
                }

                fragmentAdd.setArguments(args);

            }

            fragmentsList.add(fragmentAdd);
        }
    }

    /**
     * 
     * Static class specifying NUT page behavior
     * 
     */
    private static class NUTPage extends WizardPage {
        /**
         * No limit value
         */
        private static final int NO_LIMIT = -1;

        /**
         * "Show on new" property
         */
        private static final String XML_ATTR_SHOW_ON_NEW = "show_on_new";

        /**
         * "Show on first install" property
         */
        private static final String XML_ATTR_SHOW_ON_FIRST_INSTALL = "show_on_first_install";

        /**
         * "Show on update" property
         */
        private static final String XML_ATTR_SHOW_ON_UPDATE = "show_on_update";

        /**
         * Counters preferences
         */
        private final SharedPreferences mCountersPrefs = VVMApplication.getContext()
                .getSharedPreferences(COUNTERS_PREFERENCES, Context.MODE_PRIVATE);

        /**
         * Subscribing status
         */
        private final SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.get()
                .getCurrentLocalStatus();

        /**
         * Page identifier (XML ID)
         */
        private final String mId = "-" + getId(); //$NON-NLS-1$

        /**
         * @see WizardPage#WizardPage(WizardPage.PageType, XmlResourceParser)
         */
        NUTPage(WizardPage.PageType pType, XmlResourceParser parser) {
            super(pType, parser);

            initPageCounters(parser);
        }

        /**
         * Checks if page counters record is present in preferences. Puts counter values
         * otherwise.
         * 
         * @param parser
         *            XML Parser
         */
        private void initPageCounters(XmlResourceParser parser) {
            String[] counters = new String[] {
                    XML_ATTR_SHOW_ON_NEW, XML_ATTR_SHOW_ON_FIRST_INSTALL, XML_ATTR_SHOW_ON_UPDATE
            };

            for (String counter : counters) {
                // Only missing keys are seeded, so decremented values survive restarts. A missing
                // XML attribute seeds 0, which means the page is never shown for that case.
                if (!mCountersPrefs.contains(counter + mId)) {
                    int value = parser.getAttributeIntValue(null, counter, 0);
                    mCountersPrefs.edit().putInt(counter + mId, value).commit();
                }
            }
        }

        private boolean decrementCounter(String counter) {

            boolean decremented = true;

            // A positive value is decremented and true is returned. -1 is left unchanged and also
            // returns true. 0 or any other negative value returns false.
            int currentValue = mCountersPrefs.getInt(counter + mId, 0);
            if (currentValue > 0)
                mCountersPrefs.edit().putInt(counter + mId, currentValue - 1).commit();
            else if (NO_LIMIT != currentValue)

                decremented = false;

            return decremented;
        }

        private boolean checkCounter(String counter) {
            // Any non-zero value, including NO_LIMIT, means the page may be shown.
            return mCountersPrefs.getInt(counter + mId, 0) != 0;
        }

        @Override
        public boolean shallDisplay() {
            // A page is shown if any condition that currently applies still has a non-zero
            // counter.
            return (SubscribingStatus.ProvisioningStatus.NEW == mStatus && checkCounter(XML_ATTR_SHOW_ON_NEW))
                    || (Application.appFreshInstall() && checkCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL))
                    || (Application.appUpdated() && checkCounter(XML_ATTR_SHOW_ON_UPDATE));
        }

        @Override
        public void onValidation() {
            // Each condition that applies consumes one from its own counter, independently of the
            // others.
            if (SubscribingStatus.ProvisioningStatus.NEW == mStatus) {
                decrementCounter(XML_ATTR_SHOW_ON_NEW);
            }

            if (Application.appFreshInstall()) {
                decrementCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL);
            }

            if (Application.appUpdated()) {
                decrementCounter(XML_ATTR_SHOW_ON_UPDATE);

            }
        }

    }

    class PagerAdapter extends FragmentPagerAdapter {
        private Context ctx;
        /**
         * This is the same list instance as fragmentsList in the activity.
         */
        private final List<Fragment> fragments;

        public PagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.ctx = context;
            this.fragments = fragments;

        }

        @Override
        public Fragment getItem(int position) {
            // The buttons are updated here only when FragmentPagerAdapter asks for a fragment, or
            // when the validate handler calls getItem.
            WizardPage currentPage = mPages.get(position);

            // set current title for Cancel button
            if (currentPage.getCancelTextId() == android.R.id.empty) {
                mCancelButton.setVisibility(View.INVISIBLE);
            } else {
                mCancelButton.setVisibility(View.VISIBLE);

            }
            // set current title for Skip button
            if (currentPage.getSkipTextId() == android.R.id.empty) {
                mSkipButton.setVisibility(View.INVISIBLE);
            } else {

                mSkipButton.setVisibility(View.VISIBLE);
            }

            mValidateButton.setText(ctx.getString(currentPage.getValidateTextId()));
            mCancelButton.setText(ctx.getString(currentPage.getCancelTextId()));
            mSkipButton.setText(ctx.getString(currentPage.getSkipTextId()));

            return fragments.get(position);
            
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles.
            return null;
        }

    }

    /**
     * WizardPage Factory static class
     * 
     *
     */
    public static class PageFactory {
        /**
         * This is the default factory. The activity uses an override that builds NUTPage instead.
         */
        public WizardPage buildPage(WizardPage.PageType type, XmlResourceParser parser) {
            return new WizardPage(type, parser);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 103:
                // A granted storage request goes on with the chain that chain() kept.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chainTo(page, skipping);
                }
                break;
            case 106: {
                // Request 106 (microphone): when the permission is denied and
                // no rationale should be shown, as after "don't ask again", a plain dialog is
                // shown. Otherwise a retry dialog asks for RECORD_AUDIO again under the same code.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    if (!showRationale) {
                        Logger.d("VVMC2.1", "Show microphone permission dialog");
                        PermissionUtil.showRequestPermissionDialog(this, new String[]{
                                getString(R.string.require_permission_microphone)
                        }, 1, null);

                    } else {
                        PermissionUtil.showRetryRequestPermissionDialog(this, new String[]{
                                        getString(R.string.require_permission_microphone)
                                },
                                getString(R.string.microphone_permission_message),
                                new PermissionUtil.ICallbackRetriedPermissionDialog() {
                                    @Override
                                    public void onCallbackRetriedPermissionDialog() {
                                        PermissionUtil.requestPermissions(NutActivityManager.this,
                                                new String[]{Manifest.permission.RECORD_AUDIO},
                                                106);
                                    }
                                }, null);
                    }
                }

                break;
            }
        }
        // Passing the result on lets FragmentActivity deliver results for requests started by
        // fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
