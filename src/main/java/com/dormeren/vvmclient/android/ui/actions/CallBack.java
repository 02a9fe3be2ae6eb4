/*
 * Opens the phone dialer for a message's sender, and mustBePresent returning true offers it for
 * every message.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class CallBack extends SingleMessageAction {
	private static final String TAG = Logger.getTagForClass(CallBack.class);
	private static final String TEL_URI_PREFIX = "tel:";

	@Override
	protected void doApply(Message message) {
		Uri uri = null;
		String number = message.getSender();
		
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Action call to :"+ number);
		
		String anonymousSender = mContext.getString(R.string.operator_anonymous_sender);
		
		// A null, empty or anonymous sender leaves uri null, so ACTION_DIAL opens the dialer with
		// no number. Otherwise the number is +-prefixed, e.g. 612345678 dials tel:+612345678.
		if(number != null && number.length()>0
				&& !(number.equalsIgnoreCase(anonymousSender))) {
			if(!number.startsWith("+")) number = "+"+number;
			uri = Uri.parse(TEL_URI_PREFIX + number);
		}
		
		Intent callintent = new Intent(Intent.ACTION_DIAL, uri);
		mContext.startActivity(callintent);
	}

	@Override
	public boolean mustBePresent(Message message) {
		return true;
	}

}
