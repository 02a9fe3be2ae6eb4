/*
 * Checks and requests runtime permissions and shows three alert dialogs that lead the user to
 * grant them. Each dialog's negative button and its cancel (back key or touch outside) run one
 * shared listener from deniedListener, adapted to a click listener by asClick, so both paths call
 * the same optional denied callback. Positive buttons either open the app's settings page with
 * startActivityForResult or request READ_CONTACTS through ActivityCompat; in both cases the
 * outcome comes back to the activity under requestCode, not through a callback here.
 */
package com.dormeren.vvmclient.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dormeren.vvmclient.android.R;

public class PermissionUtil {
	private static final String TAG = Logger.getTagForClass(PermissionUtil.class);

	/**
	 * Run when a dialog is closed or cancelled without granting.
	 */
	public interface ICallbackDeniedPermissionDialog {
		void onCallbackDeniedPermissionDialog();
	}

	/**
	 * Run when the user chooses retry in the retry dialog.
	 */
	public interface ICallbackRetriedPermissionDialog {
		void onCallbackRetriedPermissionDialog();
	}

	/** Read access to external storage is granted (what the start-up chain asks for). */
	public static boolean checkStoragePermissions(Context context) {
		return checkPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static boolean checkPermissions(Context context, String permission) {
		// Compares with PERMISSION_GRANTED, so any other result, such as PERMISSION_DENIED, gives
		// false.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// The log tag gets a line number read from index 2 of the current thread's stack trace.
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"VVMC2.1|Request permissions " + TextUtils.join(",", permissions) + " code " + requestCode);
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * Tells which permission is missing and offers the app's system settings page (started for
	 * result with requestCode). Closing or cancelling calls the callback when there is one.
	 */
	public static void showRequestPermissionDialog(final Activity activity, String[] names, final int requestCode,
			final ICallbackDeniedPermissionDialog callback) {
		// A button click dismisses without cancelling, so the callback runs once whether the user
		// presses close or cancels.
		DialogInterface.OnCancelListener onClose = deniedListener(callback);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.permission_dialog_title)
				.setMessage(activity.getString(R.string.permission_dialog_missing_msg, TextUtils.join(", ", names)))
				.setPositiveButton(R.string.permission_dialog_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + activity.getPackageName()));
						// The settings page returns to onActivityResult with requestCode; the
						// activity has to check the permission again there.
						activity.startActivityForResult(intent, requestCode);
					}
				})
				.setNegativeButton(R.string.permission_dialog_close, asClick(onClose))
				.setOnCancelListener(onClose)
				.show();
	}

	/** Explains why the permission is needed: retry calls retryCallback, cancel calls deniedCallback when there is one. */
	public static void showRetryRequestPermissionDialog(Activity activity, String[] names, String message,
			final ICallbackRetriedPermissionDialog retryCallback, ICallbackDeniedPermissionDialog deniedCallback) {
		DialogInterface.OnCancelListener onCancel = deniedListener(deniedCallback);
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.permission_dialog_retry_title, TextUtils.join(", ", names)))
				.setMessage(message)
				.setPositiveButton(R.string.permission_dialog_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a null retry callback this button only dismisses the dialog.
						if (retryCallback != null) retryCallback.onCallbackRetriedPermissionDialog();
					}
				})
				.setNegativeButton(R.string.permission_dialog_cancel, asClick(onCancel))
				.setOnCancelListener(onCancel)
				.show();
	}

	/** Offers to request READ_CONTACTS with requestCode, or to go on without it through the callback. */
	public static void showRequestOptionalContactPermissionDialog(final Activity activity, final int requestCode,
			ICallbackDeniedPermissionDialog callback) {
		DialogInterface.OnCancelListener onSkip = deniedListener(callback);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.permission_dialog_contact_title)
				.setMessage(R.string.permission_dialog_contact_msg)
				.setPositiveButton(R.string.permission_dialog_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The grant result arrives in the activity's onRequestPermissionsResult
						// with requestCode; the denied callback is not called on this path.
						requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
					}
				})
				.setNegativeButton(R.string.permission_dialog_skip, asClick(onSkip))
				.setOnCancelListener(onSkip)
				.show();
	}

	/**
	 * A null callback yields a listener that does nothing, which is what lets every dialog accept
	 * null.
	 */
	private static DialogInterface.OnCancelListener deniedListener(final ICallbackDeniedPermissionDialog callback) {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) callback.onCallbackDeniedPermissionDialog();
			}
		};
	}

	private static DialogInterface.OnClickListener asClick(final DialogInterface.OnCancelListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button index is ignored; the click is handled exactly as a cancel.
				listener.onCancel(dialog);
			}
		};
	}
}
