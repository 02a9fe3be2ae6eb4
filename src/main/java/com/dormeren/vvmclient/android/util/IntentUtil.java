package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtil {
	private static final String TAG = Logger.getTagForClass(IntentUtil.class);

	/** Opens the dialer with the number. */
	public static void startCallUser(Context context, String number) {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Dial " + number);
		start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
	}

	/** Opens the SMS compose screen for the number. */
	public static void startSendSmsIntent(Context context, String number) {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|SMS to " + number);
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
	}

	private static void start(Context context, Intent intent) {
		// Started from the application context, so the intent needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}
}
