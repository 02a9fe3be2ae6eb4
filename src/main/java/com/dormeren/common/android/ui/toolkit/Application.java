package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dormeren.vvmclient.android.util.Logger;

/**
 * Holds the application instance and the install state: the version code stored when the
 * tutorial completed, and whether the tutorial has been started since install.
 */
public class Application extends android.app.Application {
	private static final String TAG = Logger.getTagForClass(Application.class);

	private static final String PREF_VERSION_CODE = "stored_version_code";
	private static final String PREF_NUT_STATUS = "nut_status";

	private static Application sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static Context getContext() {
		return sInstance.getApplicationContext();
	}

	/** No version code stored yet. */
	public static boolean appFreshInstall() {
		return !prefs().contains(PREF_VERSION_CODE);
	}

	/** The stored version code is older than the package's. */
	public static boolean appUpdated() {
		return !appFreshInstall() && prefs().getInt(PREF_VERSION_CODE, 0) < packageVersionCode();
	}

	public static void synchronizeStoredVersionCode() {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"NUT|Store version code " + packageVersionCode());
		prefs().edit().putInt(PREF_VERSION_CODE, packageVersionCode()).commit();
	}

	public static boolean getNutStatus() {
		return prefs().getBoolean(PREF_NUT_STATUS, false);
	}

	/** Records that the tutorial has been started. */
	public static void updateNutStatus() {
		prefs().edit().putBoolean(PREF_NUT_STATUS, true).commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	private static int packageVersionCode() {
		try {
			return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
