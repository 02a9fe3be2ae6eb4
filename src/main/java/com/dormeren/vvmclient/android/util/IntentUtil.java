package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;

public class IntentUtil {
	private static final String TAG = Logger.getTagForClass(IntentUtil.class);

	/** Opens the dialer with the number. */
	public static void startCallUser(Context context, String number) {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Dial " + number);
		start(context, new Intent(Intent.ACTION_DIAL,
				isHidden(context, number) ? null : Uri.parse("tel:" + Uri.encode(number))));
	}

	/** Opens the SMS compose screen for the number. */
	public static void startSendSmsIntent(Context context, String number) {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|SMS to " + number);
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (isHidden(context, number) ? "" : Uri.encode(number)))));
	}

	/** The hidden sender's label is no number: the dialer and the SMS screen then open with none. */
	private static boolean isHidden(Context context, String number) {
		return number.equalsIgnoreCase(context.getString(R.string.operator_anonymous_sender));
	}

	private static void start(Context context, Intent intent) {
		// Started from the application context, so the intent needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}
}
