package com.dormeren.vvmclient.android.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.VVMProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Application class: holds the settings, the operator's dialogs, the running MainService and the
 * device checks done before the platform is reached.
 */
public class VVMApplication extends Application {
    private static final String TAG = Logger.getTagForClass(VVMApplication.class);

    /** Message sent to the handlers given to startService once the service runs. */
    public static final int MSG_SERVICE_STARTED = 99;

    /** Usable bytes below which the storage is full (2), then almost full (1). */
    private static final long STORAGE_FULL_BYTES = 2L * 1024 * 1024;
    private static final long STORAGE_ALMOST_FULL_BYTES = 10L * 1024 * 1024;

    private static Configuration sConfiguration;
    private static DialogSetupLoader sCustomerSettings;
    private static boolean sReadOnlyMode;
    private static boolean sOfflineMode;
    private static IMainService sService;
    private static final ArrayList<Handler> sWaitingHandlers = new ArrayList<Handler>();

    @Override
    public void onCreate() {
        super.onCreate();
        startService((Handler) null);
    }

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public static synchronized Configuration getConfiguration() {
        if (sConfiguration == null) {
            sConfiguration = new Configuration();
        }
        return sConfiguration;
    }

    public static synchronized DialogSetupLoader getCustomerSettings() {
        if (sCustomerSettings == null) {
            sCustomerSettings = new DialogSetupLoader(getContext(), R.xml.customer_dialogs);
        }
        return sCustomerSettings;
    }

    public static boolean readOnlyMode() {
        return sReadOnlyMode;
    }

    public static void readOnlyMode(boolean readOnly) {
        sReadOnlyMode = readOnly;
    }

    public static void setOfflineMode(boolean offline) {
        sOfflineMode = offline;
    }

    public static boolean isOfflineMode() {
        return sOfflineMode;
    }

    public static synchronized IMainService getIService() {
        return sService;
    }

    /**
     * Called by MainService with itself once created, and with null when destroyed. The handlers
     * waiting for the service get MSG_SERVICE_STARTED.
     */
    public static synchronized void setIService(IMainService service) {
        sService = service;
        if (service != null) {
            for (Handler handler : sWaitingHandlers) {
                handler.sendEmptyMessage(MSG_SERVICE_STARTED);
            }
            sWaitingHandlers.clear();
        }
    }

    /**
     * The handler (may be null) gets MSG_SERVICE_STARTED at once if the service runs, else once it
     * has started.
     */
    public static synchronized void startService(Handler handler) {
        if (sService != null) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_SERVICE_STARTED);
            }
            return;
        }
        if (handler != null) {
            sWaitingHandlers.add(handler);
        }
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service|Starting MainService");
        try {
            getContext().startService(new Intent(getContext(), MainService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses to start a service while the app is in the background.
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service|MainService not started: " + e.getMessage());
        }
    }

    public static boolean getSyncStatus() {
        IMainService service = getIService();
        return service instanceof MainService && ((MainService) service).getSyncStatus();
    }

    public static boolean isWakelocked() {
        return MediaController.getInstance().isWakelocked();
    }

    /**
     * @return 0 enough space, 1 almost full, 2 full, 3 absent
     */
    public static int checkStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 3;
        }
        File dir = getContext().getExternalFilesDir(null);
        long usable = dir == null ? 0 : dir.getUsableSpace();
        if (usable < STORAGE_FULL_BYTES) {
            return 2;
        }
        return usable < STORAGE_ALMOST_FULL_BYTES ? 1 : 0;
    }

    /**
     * @return 0 fine, -1 roaming with data roaming off, -2 roaming with data roaming on, -3 no
     * connection, -4 / -5 connected but not over mobile data, with / without stored messages
     */
    public static int checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isRoaming()) {
            ContentResolver cr = getContext().getContentResolver();
            return Settings.Global.getInt(cr, Settings.Global.DATA_ROAMING, 0) == 1 ? -2 : -1;
        }
        if (info == null || !info.isConnected()) {
            return -3;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return VVMProvider.hasMessages() ? -4 : -5;
        }
        return 0;
    }

    /**
     * Applies the configured speakerphone status to the audio and to the title bar toggle.
     */
    public static void setSpeakerphone(Activity activity, MediaController mediaController) {
        boolean status = getConfiguration().getSpeakerPhoneStatus();
        if (mediaController != null) {
            mediaController.setSpeakerphone(status);
        }
        ToggleButton toggle = activity.findViewById(R.id.vvm_title_bar_volume_button);
        if (toggle != null) {
            toggle.setChecked(status);
        }
    }
}
