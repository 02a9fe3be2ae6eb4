/*
 * Entry screen of the voicemail client: it gets runtime permissions, waits for a provisioning
 * status, then opens the tutorial, the main navigation or an error dialog. onCreate asks for
 * missing permissions one at a time (phone state 101, SMS 104, storage 103), and
 * onRequestPermissionsResult chains to the next missing one until startApplication runs.
 * startApplication creates the StatusPoller, which onResume starts only after its storage and
 * network checks pass. The poller re-reads the local status every second until it leaves the
 * unknown states or times out, then hands it to onAnswer. Every error dialog goes through
 * showDialog, which keeps at most one dialog of each kind on screen, and onPause stops polling.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;

import com.dormeren.common.android.tools.HTTPLicenseManager;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.DialogSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PermissionUtil;
import com.dormeren.vvmclient.android.util.PhoneStatus;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.dormeren.vvmclient.dataprovider.VVMProvider;
import com.dormeren.vvmclient.preferences.APNSettingsManager;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.ArrayList;

public class BootStrap extends Activity {
    private static final String TAG = Logger.getTagForClass(BootStrap.class);

    // activity result
    public static final int REQESUT_ACTIVATION_SMS_FAILED = 24;
    /**
     * Request code for launching NUTSmsActivity. onActivityResult never checks the request code;
     * it only reacts to the result code 24 from the constant above.
     */
    public static final int REQUEST_ACTIVATION_SMS = 25;

    /**
     * Progress dialog shown on the first poll tick that keeps waiting. hideWaitDialog dismisses it
     * but keeps the reference.
     */
    private ProgressDialog mWaitDialog;
    /**
     * Holds the last dialog built by showDialog; each call replaces it after dismissing the
     * previous one.
     */
    private AlertDialog mErrorDialog;
    /**
     * Starting local status. startApplication compares the current local status with it: an
     * unchanged value means nothing is known yet, so activation by SMS is started.
     */
    private SubscribingStatus.ProvisioningStatus mFirstStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
    /**
     * Stays null until startApplication runs after all permissions are granted, which is why
     * onResume and onPause check for null. The roaming dialog's positive button replaces it.
     */
    private StatusPoller mStatusPoller;

    ArrayList<String> mListOfPermision;
    ArrayList<String> mListOfPermisionName;

    /**
     * Captured once in onCreate and not refreshed after later grants. onRequestPermissionsResult
     * reads them to pick the next permission to request.
     */
    boolean isStoragePermissionGranted;
    boolean isSmsPermissionGranted;
    boolean isTelephonyPermissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Application is launched..." + SubscribingStatus.get().getCurrentLocalStatus());


        // Checked against the application context, so the result reflects the app-wide grant
        // state.
        isStoragePermissionGranted = PermissionUtil.checkStoragePermissions(VVMApplication.getContext());
        isSmsPermissionGranted = PermissionUtil.checkPermissions(VVMApplication.getContext(), Manifest.permission.READ_SMS);
        isTelephonyPermissionGranted = PermissionUtil.checkPermissions(VVMApplication.getContext(), Manifest.permission.READ_PHONE_STATE);


        // Requests go one at a time in a fixed order. Example: phone granted, SMS and storage
        // denied requests 104; granting SMS leads case 104 to request 103, and granting storage
        // calls startApplication.
        if (isStoragePermissionGranted && isSmsPermissionGranted && isTelephonyPermissionGranted) {
            startApplication();
        } else if (!isTelephonyPermissionGranted) {
            PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    101);
        } else if (!isSmsPermissionGranted) {
            PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_SMS},
                    104);
        } else if (!isStoragePermissionGranted) {
            PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    103);
        }
    }

    private void startApplication() {

        // Created here and started later by onResume. Before this point the activity cannot poll.
        mStatusPoller = new StatusPoller();

        // Activation by SMS starts on a fresh install whose tutorial status is false, on a new
        // SIM, or while the local status still equals the initial value. startActivityForResult
        // does not block, so the settings steps below run right away.
        if ((Application.appFreshInstall() && !Application.getNutStatus()) ||
                PhoneStatus.get().isNewSim() || mFirstStatus == SubscribingStatus.get().getCurrentLocalStatus()) {
            startActivityForResult(new Intent(BootStrap.this, NUTSmsActivity.class), REQUEST_ACTIVATION_SMS);
        }

        // we update speakerphone status setting since this setting is not kept
        if (!getResources().getBoolean(R.attr.settings_speakerphone_keep_status)) {
            // When the operator does not keep the speakerphone state, it is reset to the operator
            // default on each launch.
            VVMApplication.getConfiguration().setSpeakerPhoneStatus(getResources().getBoolean(R.attr.settings_default_speakerphone));
        }

        // check register number
        if (getResources().getBoolean(R.attr.operator_enable_check_register_number)) {
            // Registration reads the subscriber id, which needs the phone state permission granted
            // before startApplication can run.
            registerNumber();
        }

    }

    /**
     * Stores under "apn_custom_id" the id of the operator APN, inserting that APN first if it is
     * not found, and stores under "apn_default_id" the default APN id it found. Example: default
     * id "5" with no matching custom APN inserts the APN, looks it up again and saves the new id.
     * If any of the four operator strings is empty, nothing is looked up and "" is saved as the
     * custom id.
     */
    private void loadCustomAPN() {
        String custom_apn_id = "";
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|1.get custom apn _id");

        String custom_apn_name = getString(R.string.operator_apn_name);
        String custom_apn_apn = getString(R.string.operator_apn_apn);
        String custom_apn_mmcc = getString(R.string.operator_apn_mcc);
        String custom_apn_mnc = getString(R.string.operator_apn_mnc);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|custom name:" + custom_apn_name + ", apn:" + custom_apn_apn + ", mcc:" + custom_apn_mmcc + ", mnc:" + custom_apn_mnc);


        if (custom_apn_name.equals("") || custom_apn_apn.equals("") || custom_apn_mmcc.equals("") || custom_apn_mnc.equals("")) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|custom apn not set, do nothing.");

        } else {

            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|2.get current apn id");
            // The default id is saved before the custom APN is touched, so the previous default
            // stays recorded.
            String default_apn_id = APNSettingsManager.getDefaultApnIdFromDb();
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|save default apn _id:" + default_apn_id);
            VVMApplication.getSharedPreferences().edit().putString("apn_default_id",default_apn_id).commit();
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|3.get custom id");

            custom_apn_id = APNSettingsManager.getCustomApnIdFromDb(custom_apn_name, custom_apn_apn, custom_apn_mmcc, custom_apn_mnc);

            // A matching custom id equal to the default one is still saved below as the custom id.
            if (custom_apn_id.equals(default_apn_id)) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|custom apn is the same with default one. do nothing");

            } else {
                if (custom_apn_id.equals("")) {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|3.1.insert custom apn");
                    APNSettingsManager.insertCustomApnInDb(custom_apn_name, custom_apn_apn, custom_apn_mmcc, custom_apn_mnc);

                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|3.2.get custom id");
                    // Looked up again because the insert call returns no id; the stored id comes
                    // from this second query.
                    custom_apn_id = APNSettingsManager.getCustomApnIdFromDb(custom_apn_name, custom_apn_apn, custom_apn_mmcc, custom_apn_mnc);

                }
            }
        }

        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|save custom apn _id:" + custom_apn_id);
        // commit writes synchronously, so the value is on disk before the method returns.
        VVMApplication.getSharedPreferences().edit().putString("apn_custom_id",custom_apn_id).commit();


    }

    private void registerNumber() {
          Logger.i(TAG+"|"+ Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|DormeRen Internal Licensing will be used");
        // Registration runs only when the preferences say it is still needed.
        if (VVMPreferences.getInstance(VVMApplication.getContext()).isNeedRegistration()) {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
            HTTPLicenseManager manager;
            // The license manager gets a null first argument, the subscriber id and the license
            // server URL from the configuration, and is started right away.
            manager = new HTTPLicenseManager(null, tm.getSubscriberId(), VVMApplication.getConfiguration().getLicenseServerUrl());
            manager.start();

        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs left from the previous foreground period are dismissed before the checks can
        // show new ones.
        hideErrorDialog();
        hideWaitDialog();
        boolean shall_start_polling = true;
        // Read-only mode is cleared on each resume; only the checks and the status handling that
        // follow can put restrictions back.
        VVMApplication.readOnlyMode(false);

        // Check storage space before launching VVM Client.
        if (getResources().getBoolean(R.attr.operator_enable_check_storage)
				&& !checkStorage()) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|No space in memory available ");
            shall_start_polling = false;
        }

        if (getResources().getBoolean(R.attr.operator_enable_check_network)
				&& !checkNetworkStatus()) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|No Network status available");
            shall_start_polling = false;
        }
        if (shall_start_polling && mStatusPoller != null) {
            // Polling starts only if no check failed and startApplication has already created the
            // poller.
            mStatusPoller.startPolling();
        }

        // load custom apns
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Loading Custom APN...");
            loadCustomAPN();
        }

    }

    /**
     * Start Consultation if application is started from a message notify event.
     */
    private void startConsulationDirectly() {
        Logger.i("Message|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Start Consultation directly..");
        String activity = getIntent().getStringExtra("activity");
        // Acts only when launched with the "consultation" extra. No unread message, or one of type
        // X_EMPTY_CALL_CAPTURE, opens nothing.
        if (activity != null && activity.equals("consultation")) {
            Message message = MessageDataProvider.getInstance(
                    VVMApplication.getContext()).getOnlyNewMessageObj();
            if (message == null || Message.Type.X_EMPTY_CALL_CAPTURE == message.getType()) {
                return;
            }
            Intent msgDetailsIntent = new Intent();
            msgDetailsIntent.setClass(this, NavigationActivityManager.class);
            Bundle bundle = new Bundle();
            // The message travels serialized under "MESSAGE_OBJ" to NavigationActivityManager.
            bundle.putSerializable("MESSAGE_OBJ", message);
            msgDetailsIntent.putExtras(bundle);
            startActivity(msgDetailsIntent);
            getIntent().removeExtra("activity");
        }

    }

    /**
     * Check if storage space :
     * return true : if there is sufficient space in memory.
     * return false : Storage is Full; Storage is Absent; Storage is Almost Full.
	 */
    private boolean checkStorage() {
        int state = VVMApplication.checkStorage();
        switch (state) {

            case 0:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Storage is ok");
                return true;

            case 1:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Storage is error almost full");
                showDialog(VVMApplication.getCustomerSettings().getStorageAlmostFullDialog());
                break;

            case 2:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Storage is error full");
                showDialog(VVMApplication.getCustomerSettings().getStorageFullDialog());

                break;
            case 3:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Storage is error absent");
                showDialog(VVMApplication.getCustomerSettings().getStorageAbsentDialog());
                break;

            default:
                return true;
        }
        return false;
    }


    /**
     * Checks if network is available or valid : <br>
     * returns false : No Network, Network is Roaming, server unavailable. <br>
	 * returns true : Network is ok.
	 */
    boolean checkNetworkStatus() {
        boolean hasValidNetwork = false;
        int status = VVMApplication.checkNetworkStatus();
        switch (status) {
            case 0:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Network is ok");
                hasValidNetwork = true;
                break;

            case -1:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Network is on roaming");
                showDialog(VVMApplication.getCustomerSettings().getNetworkRoamingDialog());
                break;

            case -2:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Network is on roaming and allow data");
                showDialog(VVMApplication.getCustomerSettings().getNetworkRoamingCustomerDialog());
                break;

            case -3:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Network is unavailable");
                showDialog(VVMApplication.getCustomerSettings().getNoNetworkDialog());
                break;
            case -4:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Network is unavailable with messages");
                showDialog(VVMApplication.getCustomerSettings().getUnknownHasMsgDialog());
                break;
            case -5:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Network is unavailable");
                showDialog(VVMApplication.getCustomerSettings().getUnknownNoMsgDialog());
                break;
        }
        return hasValidNetwork;
    }

    @Override
    protected void onPause() {
        // Pending poll ticks are removed so the handler does not act while the activity is paused.
        // The count reset makes the next resume show the wait dialog again.
        Logger.i(TAG, "Stop polling");
        hideErrorDialog();
        hideWaitDialog();
        if (mStatusPoller != null) {
            mStatusPoller.stopPolling();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Offline mode is cleared each time the activity becomes visible. onAnswer may set it
        // again for statuses that need it.
        super.onStart();
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Reset mode offline : false");
        // Offline mode is cleared here.
        VVMApplication.setOfflineMode(false);
    }

    /**
     * Handler that checks the provisioning status once a second. It is built from activity
     * callbacks, so its messages run on the main thread and may touch dialogs.
     */
    final class StatusPoller extends Handler {
        private static final int MSG_POLL = 1;
        /**
         * Delay between ticks, in milliseconds; it also counts elapsed time against mTimeout.
         */
        private static final long PREFERRED_POLL_INTERVAL = 1000L;
        private SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
        /**
         * Number of ticks that chose to continue, reset by stopPolling. Zero marks the first tick,
         * which shows the wait dialog.
         */
        private int mPollsCount = 0;
        /**
         * Operator timeout in seconds, converted to milliseconds.
         */
        private final long mTimeout;

        public StatusPoller() {
            // Example: a resource value of 30 gives 30000 ms, so ticks continue while the count is
            // 0 to 29, about 30 seconds. A value of 0 ends on the first tick without showing the
            // wait dialog.
            mTimeout = getResources().getInteger(R.attr.operator_bootstrap_service_unreachable_timeout) * 1000L;
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Polling timeout is :" + mTimeout);


        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Messages other than MSG_POLL are ignored.
            if (msg.what != MSG_POLL) {
                return;
            }

            // Re-read on every tick. This replaces the value startPolling seeded before
            // shallContinuePolling reads it.
            mStatus = SubscribingStatus.get().getCurrentLocalStatus();

            if (shallContinuePolling()) {
                // The next tick is queued before the count is incremented, so each continuing tick
                // schedules exactly one successor.
                sendMessageDelayed(obtainMessage(MSG_POLL), PREFERRED_POLL_INTERVAL);

                if (mPollsCount == 0) {
                    showWaitDialog();
                }
                mPollsCount++;
            } else {
                hideWaitDialog();
                stopPolling();
                // Reached by a definite status or by timeout. On timeout the status may still be
                // an unknown value, which onAnswer then handles.
                onAnswer(mStatus);
            }
        }

        private boolean shallContinuePolling() {
            // Continues only while the elapsed ticks are below the timeout and the status is one
            // of the three unknown values. Any other status ends polling on that tick.
            return (mTimeout > (PREFERRED_POLL_INTERVAL * mPollsCount))
                    && ((SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL == mStatus) ||
                    (SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN == mStatus ||
                            (SubscribingStatus.ProvisioningStatus.UNKNOWN == mStatus)));
        }

        public void startPolling() {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Waiting for incoming SMS");
            // Clears queued ticks first, so repeated calls from onResume or the roaming button
            // never run two tick chains at once.
            stopPolling();
            // The first message is sent with no delay, so the first check happens right away.
            mStatus = SubscribingStatus.get().getCurrentStatus();
            sendMessage(obtainMessage(MSG_POLL));
        }

        public void stopPolling() {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Stop Waiting SMS...");
            removeMessages(MSG_POLL);
            mPollsCount = 0;
        }
    }

    /**
     * Maps the final status to a screen or a dialog. A status that was still
     * LOCALLY_UNKNOWN_INITIAL at timeout reaches the default branch: offline mode and the
     * server-unreachable dialog.
     */
    void onAnswer(SubscribingStatus.ProvisioningStatus status) {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Provisioning status === " + status);

        hideErrorDialog();
        hideWaitDialog();
        switch (status) {
            case NEW:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NUT|Starting New User Tutorial");
                startNUT();
                break;
            case READY:
                // A READY user still sees the tutorial after a fresh install or an update.
                if (Application.appFreshInstall() || Application.appUpdated()) {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NUT|Starting New User Tutorial");
                    startNUT();
                } else {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Starting Navigation...");
                    startNavigation();
                    // Runs after startNavigation, whose finish does not stop this method, so the
                    // launch intent can still be read.
                    startConsulationDirectly();
                }
                break;
            case BLOCKED:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|User is blocked...");
                showDialog(VVMApplication.getCustomerSettings().getBlockedDialog());
                break;

            case PROVISIONED:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|User is provisioned...");
                showDialog(VVMApplication.getCustomerSettings().getProvisionedDialog());
                VVMApplication.setOfflineMode(true);
                break;

            case UNKNOWN:
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Status is unknown");
                // With no server status, stored messages decide between offline access and a plain
                // error.
                if (VVMProvider.hasMessages()) {
                    VVMApplication.setOfflineMode(true);
                    showDialog(VVMApplication.getCustomerSettings().getUnknownHasMsgDialog());
                } else {
                    showDialog(VVMApplication.getCustomerSettings().getUnknownNoMsgDialog());
                }
                break;

            case LOCALLY_UNKNOWN_AGAIN:
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NUT|Status is unknown");
                showDialog(VVMApplication.getCustomerSettings().getSIMChangedDialog());
                VVMApplication.setOfflineMode(true);
                break;
            case LOCALLY_UNKNOWN_NOSIM:
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Status is unknown : no sim");
                showDialog(VVMApplication.getCustomerSettings().getNoSIMDialog());
                VVMApplication.setOfflineMode(true);
                break;

            default:
                VVMApplication.setOfflineMode(true);
                showDialog(VVMApplication.getCustomerSettings().getServerUnreachableDialog());

        }
    }

    void startNavigation() {
        chainTo(NavigationActivityManager.class);
    }

    private void startNUT() {
        chainTo(NutActivityManager.class);
    }

    /**
     * CLEAR_TOP and CLEAR_WHEN_TASK_RESET keep the task stack short, and finish removes this
     * screen so Back does not return to it.
     */
    private void chainTo(Class<? extends android.app.Activity> nextActivityCls) {
        Intent navigationIntent = new Intent(this, nextActivityCls);
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(navigationIntent);
        finish();

    }

    void showWaitDialog() {
        hideErrorDialog();
        hideWaitDialog();
        // Any visible dialog is hidden first. show is given cancelable true with a listener that
        // finishes the activity.
        mWaitDialog = ProgressDialog.show(this,
                getString(R.string.bootstrap_wait_dialog_title),
                getString(R.string.bootstrap_wait_dialog_msg), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        // This overrides the cancelable flag passed to show, so the Back key does not dismiss the
        // wait dialog.
        mWaitDialog.setCancelable(false);
    }

    void hideWaitDialog() {
        // The reference is kept after dismiss, so later calls dismiss the same dialog again.
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    void hideErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 24 from any launched activity closes this screen.
        if (resultCode == REQESUT_ACTIVATION_SMS_FAILED) {
            finish();
        }
    }

    private void showDialog(DialogSetupLoader.DialogInfo dialog_info) {

        // A disabled dialog is replaced by the server-unreachable dialog, so something is still
        // shown.
        if (!dialog_info.isEnabled()) {
            dialog_info = VVMApplication.getCustomerSettings().getServerUnreachableDialog();
        }
        hideWaitDialog();
        hideErrorDialog();

        AlertDialog.Builder tmp_builder = new AlertDialog.Builder(this)
                .setTitle(dialog_info.getTitleId())
                .setMessage(Html.fromHtml(getString(dialog_info.getMsgId())))
                .setIcon(dialog_info.getIconId());

        // Without a cancel action, the builder keeps its default cancelable state, so Back
        // dismisses the dialog without finishing the activity.
        if (dialog_info.hasCancelAction()) {
            tmp_builder.setCancelable(true).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
        }

        if (dialog_info.hasPositiveAction()) {
            // Only the roaming-customer dialog keeps the user here. Every other positive action
            // leaves for navigation.
            if (dialog_info.getId() == R.id.default_diag_NetworkRoaming_Customer) {
                tmp_builder.setPositiveButton(dialog_info.getPositiveButtonStr(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Goes on while roaming: a new poller replaces mStatusPoller
                                // and starts polling.
                                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                        "Device_Info|Alert Dialog Error : network roaming");
                                mStatusPoller = new StatusPoller();
                                mStatusPoller.startPolling();
                            }
                        });
            } else {
                tmp_builder.setPositiveButton(dialog_info.getPositiveButtonStr(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // finish is called here and again inside startNavigation; the
                                // consultation check still runs afterwards.
                                finish();
                                startNavigation();
                                startConsulationDirectly();
                            }
                        });
            }
        }

        if (dialog_info.hasNegativeAction()) {
            tmp_builder.setNegativeButton(dialog_info.getNegativeButtonStr(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }

        if (dialog_info.hasNeutralAction()) {
            tmp_builder.setNeutralButton(dialog_info.getNeutralButtonStr(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // The voicemail access number comes from an operator string resource
                            // and is opened in the dialer.
                            Uri tui = Uri.parse(getString(R.string.operator_tui_callnumber));
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber(),
                                    "Device_Info|Alert Dialog Error : call TUI number");
                            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices
                            // get the plain dial intent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, tui);
                                dialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(dialIntent);
                            } else {
                                startActivity(new Intent(Intent.ACTION_DIAL, tui));
                            }
                        }
                    });
        }
        // The shown dialog is kept so hideErrorDialog can dismiss it later.
        mErrorDialog = tmp_builder.show();

    }

    /**
     * shouldShowRequestPermissionRationale needs API 23. Codes: 101 phone state, 104 SMS, 103
     * storage. A grant moves to the next missing permission using the flags from onCreate. An
     * empty result counts as a denial.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startApplication();
                } else {
                    boolean isShowRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    // When no rationale should be shown, an informational dialog is shown whose
                    // denial callback finishes the activity.
                    if (!isShowRequestPermission) {
                        Logger.d("VVMC2.1", "Show storage permission dialog");
                        PermissionUtil.showRequestPermissionDialog(BootStrap.this, new String[]{getString(R.string.require_permission_storage)}, 0, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                            @Override
                            public void onCallbackDeniedPermissionDialog() {
                                finish();
                            }
                        });
                    } else {
                        // When a rationale is appropriate, a retry dialog is offered. Retrying
                        // re-requests the same code, so this case runs again with the new answer.
                        PermissionUtil.showRetryRequestPermissionDialog(BootStrap.this, new String[]{getString(R.string.require_permission_storage)}, getString(R.string.phone_sms_storage_permission_message), new PermissionUtil.ICallbackRetriedPermissionDialog() {
                            @Override
                            public void onCallbackRetriedPermissionDialog() {
                                PermissionUtil.requestPermissions(BootStrap.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
                            }
                        }, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                            @Override
                            public void onCallbackDeniedPermissionDialog() {
                                finish();
                            }
                        });
                    }
                }
                break;
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The storage flag still holds its onCreate value, so storage is requested if
                    // it was missing then.
                    if (!isStoragePermissionGranted) {
                        PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
                    } else {
                        startApplication();
                    }
                } else {

                    boolean isShowRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS);

                    if (!isShowRequestPermission) {
                        Logger.d("VVMC2.1", "Show sms permission dialog");
                        PermissionUtil.showRequestPermissionDialog(BootStrap.this, new String[]{getString(R.string.require_permission_sms)}, 0, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                            @Override
                            public void onCallbackDeniedPermissionDialog() {
                                finish();
                            }
                        });
                    } else {
                        PermissionUtil.showRetryRequestPermissionDialog(BootStrap.this, new String[]{getString(R.string.require_permission_sms)}, getString(R.string.phone_sms_storage_permission_message), new PermissionUtil.ICallbackRetriedPermissionDialog() {
                            @Override
                            public void onCallbackRetriedPermissionDialog() {
                                PermissionUtil.requestPermissions(BootStrap.this, new String[]{Manifest.permission.READ_SMS}, 104);
                            }
                        }, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                            @Override
                            public void onCallbackDeniedPermissionDialog() {
                                finish();
                            }
                        });
                    }
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // SMS comes before storage, matching the order onCreate uses.
                    if (!isSmsPermissionGranted) {
                        PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 104);
                    } else if (!isStoragePermissionGranted) {
                        PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
                    } else {
                        startApplication();
                    }
                } else {

                    boolean isShowRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);

                    if (!isShowRequestPermission) {
                        Logger.d("VVMC2.1", "Show phone permission dialog");
                        PermissionUtil.showRequestPermissionDialog(BootStrap.this, new String[]{getString(R.string.require_permission_phone)}, 0, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                            @Override
                            public void onCallbackDeniedPermissionDialog() {
                                finish();
                            }
                        });
                    } else {

                        PermissionUtil.showRetryRequestPermissionDialog(BootStrap.this, new String[]{getString(R.string.require_permission_phone)}, getString(R.string.phone_sms_storage_permission_message), new PermissionUtil.ICallbackRetriedPermissionDialog() {
                            @Override
                            public void onCallbackRetriedPermissionDialog() {
                                PermissionUtil.requestPermissions(BootStrap.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                            }
                        }, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                            @Override
                            public void onCallbackDeniedPermissionDialog() {
                                finish();
                            }
                        });
                    }
                }

                break;

        }

        // Unlisted request codes reach only the superclass call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
