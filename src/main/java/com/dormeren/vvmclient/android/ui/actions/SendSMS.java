/*
 * Opens an SMS composer addressed to a message's sender, and mustBePresent returning true offers
 * it for every message.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class SendSMS extends SingleMessageAction {
	private static final String TAG = Logger.getTagForClass(SendSMS.class);

	@Override
	protected void doApply(Message message) {
		String number = message.getSender();
		String anonymousSender = mContext.getString(R.string.operator_anonymous_sender);
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Action Send SMS to :"+ number);
		
		Intent smsIntent;
		
		// A null, empty or anonymous sender yields a bare sms: URI, so the composer opens with no
		// recipient. Otherwise the number gets a + prefix, e.g. 612345678 becomes sms:+612345678.
		if(number != null && number.length()>0
				&& !(number.equalsIgnoreCase(anonymousSender))) {
			if(!number.startsWith("+")) number = "+"+number;
			smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+number));
		}else{
			smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
		}
		
		smsIntent.putExtra("exit_on_sent", true);
		mContext.startActivity(smsIntent);
	}

	@Override
	public boolean mustBePresent(Message message) {
		return true;
	} 

}
