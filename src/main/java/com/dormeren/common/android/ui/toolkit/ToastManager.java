/*
 * Shows short toasts for string resources through one lazily created shared instance; each call
 * makes and shows a new toast.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
	private static ToastManager sInstance;

	public static synchronized ToastManager getInstance() {
		if (sInstance == null) sInstance = new ToastManager();
		return sInstance;
	}

	public void shortToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
