/*
 * Builds one ACTION_SEND intent for the single selected message and hands it to a chooser, so the
 * app the user picks does the sending; the subject and the chooser title come from string
 * resources.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;

/**
 * Sends the voice message by e-mail, its audio file attached when it has one, to the sender's
 * address when the contact has one.
 */
public class SendMail extends SingleMessageAction {
	private static final String TAG = Logger.getTagForClass(SendMail.class);

	@Override
	protected void doApply(Message message) {
		String mail = message.getCachedContactInfo().getMail();
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Action send mail to :"+ mail);

		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		// The type is set even when no attachment follows.
		mailIntent.setType("audio/*");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.action_send_mail_subject));
		if(!StringUtil.isEmpty(message.getFile())) {
			mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getFile()));
		}
		if(!StringUtil.isEmpty(mail)) {
			// EXTRA_EMAIL takes an array of addresses, here of one.
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
		}
		// The chooser asks for an app each time instead of using a remembered default.
		mContext.startActivity(Intent.createChooser(mailIntent, mContext.getString(R.string.action_send_mail_chooser_title)));
	}

	@Override
	public boolean mustBePresent(Message message) {
		return true;
	}

}
